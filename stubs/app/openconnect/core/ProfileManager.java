// Stand-in for the SSL VPN (cisco) engine's profile store; not the real engine.
package app.openconnect.core;

import java.util.HashMap;
import java.util.Map;

import app.openconnect.VpnProfile;

public class ProfileManager {
    private static final Map<String, VpnProfile> sProfiles = new HashMap<>();

    public static synchronized VpnProfile create(String address) {
        VpnProfile profile = new VpnProfile(address);
        sProfiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static synchronized VpnProfile get(String uuid) {
        return sProfiles.get(uuid);
    }
}
