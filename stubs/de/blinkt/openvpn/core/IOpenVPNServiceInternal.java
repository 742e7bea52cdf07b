// Stand-in for the OpenVPN client engine's service interface (the binder OpenVPNService returns); not the real engine.
package de.blinkt.openvpn.core;

public interface IOpenVPNServiceInternal {
    boolean stopVPN(boolean replaceConnection);
}
