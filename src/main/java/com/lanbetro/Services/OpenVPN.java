package com.lanbetro.Services;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

public class OpenVPN {
    /** Hands the profile to the OpenVPN engine's store and starts its service with it. */
    public static void connect(Context context, String name, VpnProfile profile) {
        profile.mName = name;
        ProfileManager.addProfile(profile);
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.getUUIDString());
        context.startService(intent);
    }
}
