package com.lanbetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanbetro.Activities.ConnectedActivity;
import com.lanbetro.Activities.MainActivity;
import com.lanbetro.Activities.SplashScreen;
import com.lanbetro.Utils.SharedPreferenceHelper;
import com.lanbetro.stub.AccountApiServer;
import com.lanbetro.stub.TunnelServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProxyServicesTest {
    /**
     * An array, so that the lambda in tunnelPort() can capture it as a final variable while the
     * tests still change the password it checks.
     */
    private final String[] password = {"secret"};
    private AccountApiServer api;
    private TunnelServer tunnel;

    @After
    public void close() throws Exception {
        // Null in refusedHandshakeShowsTheError, which never calls tunnelPort(); JUnit makes a new
        // instance for each test.
        if (tunnel != null) tunnel.close();
    }

    /** From the main screen, connects the service to the given tunnel server port. */
    private Activity connect(String service, int port) throws Exception {
        api = Host.startApi();
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferenceHelper.setLoggedIn(app, "ok", "secret");
        SharedPreferenceHelper.setSelectedService(app, service);
        SharedPreferenceHelper.setSharedPreferenceBoolean(app, "PER_APP_com.lanbetro", true);
        Activity a = Host.until(Host.start(SplashScreen.class), MainActivity.class, 10000);
        // Points the first "DE" server of the service at the given port before the tap; in
        // refusedHandshakeShowsTheError that port is a plain socket that does no TLS.
        StaticContext.Services.getJSONObject(service).getJSONArray("DE").getJSONObject(0).put("Port", port);
        a.findViewById(R.id.btn_connect).performClick();
        return Host.until(a, ConnectedActivity.class, 5000);
    }

    private int tunnelPort() throws Exception {
        // Uses the same keystore as the account API, and checks the credentials on each
        // connection.
        tunnel = new TunnelServer(AccountApiServer.sslContext(), (u, p) -> u.equals("ok") && p.equals(password[0]));
        return tunnel.port();
    }

    /** Asks the local HTTP proxy for a tunnel to the API port; returns the status line. */
    private String httpConnect(int proxyPort) throws IOException {
        try (Socket s = new Socket("127.0.0.1", proxyPort)) {
            s.getOutputStream().write(("CONNECT 127.0.0.1:" + api.port() + " HTTP/1.1\r\n\r\n").getBytes());
            InputStream in = s.getInputStream();
            StringBuilder sb = new StringBuilder();
            // Stops at the first '\r', so the result is only the status line, for example
            // "HTTP/1.1 200 Connection established".
            for (int c; (c = in.read()) != '\r'; ) sb.append((char) c);
            return sb.toString();
        }
    }

    private void socksConnect() throws IOException {
        // Java sends no SOCKS credentials here, so the tunnel login depends on the app's own
        // proxy; connect throws IOException when the handshake fails or when nothing listens on
        // 8001.
        try (Socket s = new Socket(new java.net.Proxy(java.net.Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 8001)))) {
            s.connect(new InetSocketAddress("127.0.0.1", api.port()));
        }
    }

    @Test
    public void stunnelRelaysWithCredentialsUntilDisconnect() throws Exception {
        Activity a = connect("stunnel", tunnelPort());
        assertTrue(a instanceof ConnectedActivity);
        int port = Host.tunnels().get(0).config.proxyInfo.getPort();
        assertEquals(List.of("com.lanbetro"), Host.tunnels().get(0).config.allowedApplications);
        assertEquals("HTTP/1.1 200 Connection established", httpConnect(port));
        password[0] = "changed";
        // The local proxy is still up, but the tunnel now rejects each new connection, and its 407
        // status line comes back.
        assertTrue(httpConnect(port).startsWith("HTTP/1.1 407"));
        a.findViewById(R.id.btnDisconnect).performClick();
        assertTrue(Host.until(a, MainActivity.class, 3000) instanceof MainActivity);
        // After the disconnect nothing listens on the proxy port, so opening a socket to it is
        // refused.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port));
    }

    @Test
    public void socks5ShowsTelegramProxyAndReturnsWhenTheLinkDrops() throws Exception {
        Activity a = Host.run(connect("socks5", tunnelPort()), 300);
        assertTrue(a instanceof ConnectedActivity);
        // The dialog that appears once connected; its positive button opens the proxy share link.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(a, 100);
        assertEquals("https://t.me/socks?server=127.0.0.1&port=8001", Host.opened().get(Host.opened().size() - 1).getDataString());
        socksConnect();
        password[0] = "changed";
        assertThrows(IOException.class, this::socksConnect);
        // Closing the tunnel server drops the app's link to it, which must send the app back to
        // MainActivity and close port 8001.
        tunnel.close();
        assertTrue(Host.until(a, MainActivity.class, 3000) instanceof MainActivity);
        assertThrows(IOException.class, this::socksConnect);
    }

    @Test
    public void stunnelConnectsAgainAfterADisconnect() throws Exception {
        // Starts on "socks5", then each of the two rounds disconnects and reconnects with
        // "stunnel", so a second reconnect is tested as well.
        Activity a = connect("socks5", tunnelPort());
        for (int round = 0; round < 2; round++) {
            a.findViewById(R.id.btnDisconnect).performClick();
            a = ConnectTest.tap(Host.until(a, MainActivity.class, 3000), "stunnel", R.id.btn_connect, 5000);
            assertTrue(a instanceof ConnectedActivity);
        }
    }

    @Test
    public void refusedHandshakeShowsTheError() throws Exception {
        try (ServerSocket plain = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // Accepts each connection and closes it at once, so a TLS handshake gets no reply; the
            // loop ends when the try block closes the socket and accept throws.
            new Thread(() -> {
                try {
                    while (true) plain.accept().close();
                } catch (IOException ignored) { }
            }).start();
            for (String service : new String[]{"stunnel", "socks5"}) {
                Activity a = Host.run(connect(service, plain.getLocalPort()), 500);
                assertTrue(a instanceof MainActivity);
                // Both services must stay on MainActivity and show the same fixed error text in
                // the latest dialog.
                assertEquals("عدم امکان ایجاد اتصال", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            }
        }
    }
}
