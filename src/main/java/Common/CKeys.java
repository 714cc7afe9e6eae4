package Common;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Identifies this machine to the key services.
 */
public class CKeys {

    /** The MAC address of this machine's first network card that has one, as AA-BB-CC-DD-EE-FF; "" when none does. */
    public static String getSerialNumber() {
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nic.getHardwareAddress();
                if (mac != null && mac.length > 0 && !nic.isLoopback()) {
                    String serial = "";
                    for (byte b : mac) {
                        serial += (serial.isEmpty() ? "" : "-") + String.format("%02X", b);
                    }
                    return serial;
                }
            }
        } catch (Exception e) {
            CLog.logStackTrace(e);
        }
        return "";
    }
}
