// Stand-in for the account API server (not the real service): answers the app's authenticate request from
// stubs/accounts.json over HTTPS on 127.0.0.1, serves the OpenVPN profile, and runs a TunnelServer for the
// protocols' server addresses. {api} and {tunnel} in the data file become this machine's addresses.
package com.lanbetro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountApiServer {
    private final HttpsServer mServer;
    private final TunnelServer mTunnel;
    private final JSONObject mData;

    public static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    public AccountApiServer(int port) throws Exception {
        SSLContext context = sslContext();
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(context));
        mTunnel = new TunnelServer(context, this::isValid);
        String text = new String(Files.readAllBytes(Paths.get(System.getProperty("stub.accounts", "stubs/accounts.json"))), StandardCharsets.UTF_8);
        mData = new JSONObject(text.replace("{api}", "127.0.0.1:" + port()).replace("{tunnel}", String.valueOf(mTunnel.port())));
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public int tunnelPort() {
        return mTunnel.port();
    }

    public void close() throws IOException {
        mServer.stop(0);
        mTunnel.close();
    }

    boolean isValid(String username, String password) {
        JSONObject account = mData.optJSONObject("Accounts").optJSONObject(username);
        return account != null && account.optString("Password").equals(password);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            respond(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void respond(HttpExchange exchange) throws IOException, JSONException {
        String body;
        if (exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            String username = form.getOrDefault("username", "");
            JSONObject user = isValid(username, form.getOrDefault("password", ""))
                    ? mData.getJSONObject("Accounts").getJSONObject(username).getJSONObject("User")
                    : new JSONObject().put("Status", "Wrong");
            body = new JSONObject().put("User", user).put("Settings", mData.getJSONObject("Settings"))
                    .put("Services", mData.getJSONObject("Services")).toString();
        } else if (exchange.getRequestURI().getPath().equals("/profile.ovpn")) {
            body = mData.getString("Profile");
        } else {
            body = null;
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
