// Stand-in for the OpenVPN client engine's profile store: profiles handed to OpenVPNService by UUID; not the real engine.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {
    private static final Map<String, VpnProfile> sProfiles = new HashMap<>();

    public static synchronized void addProfile(VpnProfile profile) {
        sProfiles.put(profile.getUUIDString(), profile);
    }

    static synchronized VpnProfile get(String uuid) {
        return sProfiles.get(uuid);
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        // No profile is kept here for reconnecting later, so there is nothing to clear.
    }
}
