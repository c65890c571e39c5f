package com.torvevio.hatimammor;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkChecker {
    // Callers have no Context at hand, so this asks the machine's interfaces, not ConnectivityManager.
    public static boolean isAvailable() {
        try {
            for(NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if(networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch(SocketException e) {
            // No interface can be read: no network.
        }

        return false;
    }
}
