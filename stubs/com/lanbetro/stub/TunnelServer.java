// Stand-in for the tunnel server: TLS on 127.0.0.1 serving SOCKS5 (username/password) or an HTTP
// proxy (Basic auth) per connection; not the real server.
package com.lanbetro.stub;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class TunnelServer implements Closeable {
    private final ServerSocket server;
    private final BiPredicate<String, String> auth;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    public TunnelServer(SSLContext ssl, BiPredicate<String, String> auth) throws IOException {
        this.auth = auth;
        server = ssl.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    open.add(s);
                    thread(() -> serve(s));
                }
            } catch (IOException ignored) { }
        });
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : open) quietly(s);
    }

    private void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            int first = in.read();
            Socket target = first == -1 ? null : first == 5 ? socks(in, s.getOutputStream()) : http((char) first + line(in), in, s.getOutputStream());
            if (target != null) {
                open.add(target);
                thread(() -> pipe(target, s));
                pipe(s, target);
            }
        } catch (IOException ignored) { }
        quietly(s);
    }

    private Socket socks(InputStream in, OutputStream out) throws IOException {
        in.skipNBytes(in.read());
        // The stub answers with method 2 (username/password) without looking at the client's list,
        // where a SOCKS5 server picks from the methods offered.
        out.write(new byte[]{5, 2});
        in.read();
        boolean ok = auth.test(new String(in.readNBytes(in.read()), UTF_8), new String(in.readNBytes(in.read()), UTF_8));
        out.write(new byte[]{1, (byte) (ok ? 0 : 1)});
        if (!ok) return null;
        in.skipNBytes(3);
        int type = in.read();
        String host = type == 3 ? new String(in.readNBytes(in.read()), ISO_8859_1)
                : InetAddress.getByAddress(in.readNBytes(type == 1 ? 4 : 16)).getHostAddress();
        Socket target = new Socket(host, in.read() << 8 | in.read());
        out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        return target;
    }

    private Socket http(String requestLine, InputStream in, OutputStream out) throws IOException {
        StringBuilder headers = new StringBuilder();
        boolean ok = false;
        for (String l; !(l = line(in)).isEmpty(); ) {
            if (l.toLowerCase().startsWith("proxy-authorization: basic ")) {
                String[] up = new String(Base64.getDecoder().decode(l.substring(27).trim()), UTF_8).split(":", 2);
                ok = up.length == 2 && auth.test(up[0], up[1]);
            } else headers.append(l).append("\r\n");
        }
        String[] r = requestLine.split(" ");
        if (!ok) {
            out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic\r\nContent-Length: 0\r\n\r\n".getBytes(ISO_8859_1));
            return null;
        }
        URI uri = URI.create(r[0].equals("CONNECT") ? "//" + r[1] : r[1]);
        Socket target = new Socket(uri.getHost(), uri.getPort() == -1 ? 80 : uri.getPort());
        if (r[0].equals("CONNECT")) out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
        else target.getOutputStream().write((requestLine + "\r\n" + headers + "\r\n").getBytes(ISO_8859_1));
        return target;
    }

    private void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) { }
        quietly(from);
        quietly(to);
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') sb.append((char) c);
        return sb.toString();
    }

    private void quietly(Socket s) {
        open.remove(s);
        try {
            s.close();
        } catch (IOException ignored) { }
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }
}
