/*
 * Process-wide snapshot of the IPv4 addresses on the device's network interfaces. current rescans
 * and replaces the snapshot, then returns the same singleton, so calls chain as
 * sharedNetworkPorts().current().ports(). Both methods are synchronized on the instance, so a read
 * never sees a half-built scan.
 */
package com.zenrolor.ieulite;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The device's network ports: one per IPv4 address of each network interface, loopback included.
 * A port is enabled while its interface is up. Searches start from the enabled ports' addresses.
 */
public class AX_NetworkPorts {
    // Static singleton
    private static AX_NetworkPorts instance = new AX_NetworkPorts();

    /**
     * Replaced whole at each scan and never changed in place; it stays empty until current is
     * first called.
     */
    private List<AX_NetworkPort> portList = new ArrayList<AX_NetworkPort>();

    public static class AX_NetworkPort {
        private final String address;
        private final boolean enabled;

        AX_NetworkPort(String address, boolean enabled) {
            this.address = address;
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String ipAddress() {
            return address;
        }
    }

    private AX_NetworkPorts() {
        // Prevents instantiating
    }

    public static AX_NetworkPorts sharedNetworkPorts() {
        return AX_NetworkPorts.instance;
    }

    /** Scans the network interfaces again; with none readable the list is empty. */
    public synchronized AX_NetworkPorts current() {
        List<AX_NetworkPort> ports = new ArrayList<AX_NetworkPort>();
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    // IPv6 addresses are skipped, so an interface that has only IPv6 addresses
                    // gives no port.
                    if (address instanceof Inet4Address) {
                        // An interface that is down still yields ports, marked disabled.
                        ports.add(new AX_NetworkPort(address.getHostAddress(), nic.isUp()));
                    }
                }
            }
        } catch (SocketException e) {
            // A SocketException ends the scan, but the ports gathered before it still replace the
            // list.
            e.printStackTrace();
        }
        portList = ports;
        return this;
    }

    public synchronized List<AX_NetworkPort> ports() {
        // Returns a copy, so callers can change it without touching the stored list.
        return new ArrayList<AX_NetworkPort>(portList);
    }
}
