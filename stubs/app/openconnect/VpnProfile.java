// Stand-in for the SSL VPN (cisco) engine's profile: a gateway address host[:port]; not the real engine.
package app.openconnect;

import java.util.UUID;

public class VpnProfile {
    private final UUID mUuid = UUID.randomUUID();
    public final String mAddress;

    public VpnProfile(String address) {
        mAddress = address;
    }

    public UUID getUUID() {
        return mUuid;
    }
}
