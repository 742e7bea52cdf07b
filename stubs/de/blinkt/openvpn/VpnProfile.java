// Stand-in for the OpenVPN client engine's profile: what ConfigParser reads and the app sets; not the real engine.
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {
    public final UUID mUuid = UUID.randomUUID();
    public String mName;
    public String mServerName;
    public String mServerPort = "1194";
    public String mUsername;
    public String mPassword;

    public String getUUIDString() {
        return mUuid.toString();
    }
}
