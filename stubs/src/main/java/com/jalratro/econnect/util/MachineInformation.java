// Stand-in for com.jalratro.econnect.util.MachineInformation, written for this project from its callers; not the original library.
package com.jalratro.econnect.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The machine information of this process. getInstance gives the installed getter: a subclass
 * installs one by setting getter in its static initializer. The property "class" of the
 * configuration file "machine.getter" (found by ResourceLocater) may name such a subclass, or a
 * MachineInformationGetter to install; otherwise the default getter is used, which reads the host:
 * its id is the host name in upper case, its gene the encrypted text
 * "os;architecture;hardware address;id".
 */
public class MachineInformation {
    public static MachineInformationGetter defaultGetter = new HostGetter();

    /** The installed getter; null until one is installed or configured. */
    protected static MachineInformationGetter getter;

    private static boolean configured;

    protected MachineInformation() {
    }

    public static synchronized MachineInformationGetter getInstance() throws Exception {
        if (getter == null && !configured) {
            configured = true;
            Properties properties = ResourceLocater.loadProperties("machine.getter");
            if (properties != null) {
                String className = properties.getProperty("class");
                if (className != null && className.trim().length() > 0) {
                    Class<?> type = Class.forName(className.trim(), true, MachineInformation.class.getClassLoader());
                    if (MachineInformationGetter.class.isAssignableFrom(type)) {
                        getter = (MachineInformationGetter) type.getDeclaredConstructor().newInstance();
                    }
                }
            }
        }
        return getter != null ? getter : defaultGetter;
    }

    private static final class HostGetter implements MachineInformationGetter {
        @Override
        public String getId() throws Exception {
            String name = null;
            try {
                name = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                // no resolvable host name: use the environment
            }
            if (name == null || name.length() == 0) {
                name = System.getenv("COMPUTERNAME");
            }
            if (name == null || name.length() == 0) {
                name = System.getenv("HOSTNAME");
            }
            if (name == null || name.length() == 0) {
                name = "LOCALHOST";
            }
            int dot = name.indexOf('.');
            return (dot > 0 ? name.substring(0, dot) : name).toUpperCase();
        }

        @Override
        public String getGene() throws Exception {
            return Encrypter.encrypt(System.getProperty("os.name") + ";" + System.getProperty("os.arch") + ";"
                    + hardwareAddress() + ";" + getId());
        }

        private static String hardwareAddress() {
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                String best = null;
                while (interfaces != null && interfaces.hasMoreElements()) {
                    NetworkInterface network = interfaces.nextElement();
                    byte[] address = network.getHardwareAddress();
                    if (address != null && address.length > 0 && !network.isLoopback()) {
                        String text = StringUtilities.encodeHexString(address);
                        if (best == null || text.compareTo(best) < 0) {
                            best = text;
                        }
                    }
                }
                return best == null ? "-" : best;
            } catch (Exception e) {
                return "-";
            }
        }
    }
}
