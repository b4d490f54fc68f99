/*
 * Stand-in for the board firmware's ethernet manager. While ethernet is enabled in "dhcp" mode it
 * hands out the lease that the settings board.ethernet.ip and board.ethernet.gateway give.
 */
package android.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class EthernetManager {
    private boolean enabled;
    private String mode;

    public void enableEthernet(boolean enable) {
        enabled = enable;
    }

    public void setEthernetEnabled(boolean enable) {
        enabled = enable;
    }

    public void setEthernetMode(String mode, DhcpInfo dhcpInfo) {
        this.mode = mode;
    }

    public DhcpInfo getDhcpInfo() {
        String ip = System.getProperty("board.ethernet.ip");
        String gateway = System.getProperty("board.ethernet.gateway");
        if (!enabled || !"dhcp".equals(mode) || ip == null || gateway == null) {
            return null;
        }
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.ipAddress = toInt(ip);
        dhcpInfo.gateway = toInt(gateway);
        return dhcpInfo;
    }

    /**
     * The first byte of the address is the lowest byte of the int, as NetworkUtils reads it.
     */
    private static int toInt(String address) {
        try {
            byte[] bytes = InetAddress.getByName(address).getAddress();
            return (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16 | (bytes[3] & 0xff) << 24;
        } catch (UnknownHostException e) {
            return 0;
        }
    }
}
