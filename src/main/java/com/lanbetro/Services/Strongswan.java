package com.lanbetro.Services;

import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

import org.strongswan.android.logic.VpnStateService;

public class Strongswan {
    /** The profile bundle that VpnStateService.connect takes: a fresh UUID, the gateway and the credentials. */
    public static Bundle createProfile(Context context, String user, String password, String address) {
        Bundle profile = new Bundle();
        profile.putString(VpnStateService.KEY_UUID, UUID.randomUUID().toString());
        profile.putString(VpnStateService.KEY_GATEWAY, address);
        profile.putString(VpnStateService.KEY_USERNAME, user);
        profile.putString(VpnStateService.KEY_PASSWORD, password);
        return profile;
    }
}
