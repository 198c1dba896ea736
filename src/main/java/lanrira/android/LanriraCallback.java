/*
 * Declares one callback that receives a boolean VPN-open flag.
 */
package lanrira.android;

public interface LanriraCallback {
    void getLanrira(boolean isOpenVpn);
}
