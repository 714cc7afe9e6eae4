/*
 * Starts the HTTP server. It first makes sure a serverport setting exists, then records whether
 * the machine has a non-loopback address. It then passes incoming requests to a SiteWorker through
 * the Simple framework and logs that it is running.
 */
package Bamboo;

import Common.CNetwork;
import Common.CPrefs;

import Site.SiteWorker;

import java.net.InetSocketAddress;

import org.simpleframework.http.core.ContainerSocketProcessor;
import org.simpleframework.transport.connect.Connection;
import org.simpleframework.transport.connect.SocketConnection;

/**
 * Starts the Bamboo web server on the serverport setting.
 */
public class Bamboo {

    public static boolean networkOnline = false;

    public static void main(String[] args) throws Exception {
        // "Not Set!" is what CPrefs returns for a missing key, so the first run writes 8080 to the
        // settings file.
        if (CPrefs.getStringPref("serverport").equalsIgnoreCase("Not Set!")) {
            CPrefs.setStringPref("serverport", "8080");
        }
        // A non-numeric setting throws NumberFormatException here and ends main before any socket
        // opens.
        int port = Integer.parseInt(CPrefs.getStringPref("serverport"));
        // An address starting with 127. is loopback, so it is taken as offline.
        networkOnline = !CNetwork.getIPAddress().startsWith("127.");

        Connection connection = new SocketConnection(new ContainerSocketProcessor(new SiteWorker()));
        connection.connect(new InetSocketAddress(port));
        StatusWindow.statusRunning();
    }
}
