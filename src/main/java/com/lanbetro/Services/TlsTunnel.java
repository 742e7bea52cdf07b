/*
 * start opens one TLS link to the server and a listener on loopback, plus a thread that watches
 * the link and a thread that accepts clients. Each client gets its own TLS connection, runs the
 * caller's handshake, and then has two pipe threads, one per direction. Every socket passes
 * through keep into mOpen, so close() can shut them all. After close, keep rejects new sockets,
 * which ends the accept loop.
 */
package com.lanbetro.Services;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A TLS link to the tunnel server, kept open and watched for EOF, and a listener on 127.0.0.1
 * whose clients are each relayed over their own TLS connection after the caller's handshake.
 */
class TlsTunnel {
    interface Handshake {
        void run(Socket client, Socket remote) throws IOException;
    }

    private final String mHost;
    private final int mPort;
    private final Predicate<Socket> mProtect;
    /**
     * This is a concurrent set because relay threads add and remove entries while close() may be
     * iterating over it.
     */
    private final Set<Closeable> mOpen = ConcurrentHashMap.newKeySet();
    private ServerSocket mLocal;
    /**
     * Read and written only under this object's lock, in close and keep.
     */
    private boolean mClosed;

    TlsTunnel(String host, int port, Predicate<Socket> protect) {
        mHost = host;
        mPort = port;
        mProtect = protect;
    }

    /** Opens the link and the listener; onDrop runs if the link ends before close(). */
    void start(int localPort, Handshake handshake, Runnable onDrop) throws IOException {
        // The link is opened before the listener, so an unreachable server makes start throw
        // before anything listens.
        Socket link = keep(open());
        // Backlog 50, bound to loopback, so only processes on this device can connect.
        mLocal = keep(new ServerSocket(localPort, 50, InetAddress.getByName("127.0.0.1")));
        // Reads and discards whatever the server sends until EOF or an error. The first close()
        // then runs onDrop; if another path closed first, close() returns false and onDrop is
        // skipped.
        thread(() -> {
            try {
                while (link.getInputStream().read() != -1) ;
            } catch (IOException ignored) { }
            if (close()) onDrop.run();
        });
        thread(() -> {
            try {
                // The loop ends only when accept or keep throws, which happens once close() has
                // shut mLocal.
                while (true) {
                    Socket client = keep(mLocal.accept());
                    thread(() -> {
                        Socket remote = null;
                        try {
                            remote = open();
                            handshake.run(client, remote);
                            // Each direction runs on its own thread; when either ends it drops
                            // both sockets, and that unblocks the other thread's read.
                            pipe(client, remote);
                            pipe(remote, client);
                        } catch (IOException e) {
                            // drop also removes the sockets from mOpen, so failed clients don't
                            // accumulate in the set.
                            drop(client);
                            if (remote != null) drop(remote);
                        }
                    });
                }
            } catch (IOException ignored) { }
        });
    }

    int localPort() {
        return mLocal.getLocalPort();
    }

    /** Closes the link, the listener and every relay; true only for the first call. */
    synchronized boolean close() {
        if (mClosed) return false;
        mClosed = true;
        for (Closeable c : mOpen) closeQuietly(c);
        return true;
    }

    /** A TLS connection to the server; its socket is protected first, so it bypasses a VPN it serves. */
    private Socket open() throws IOException {
        Socket raw = SocketChannel.open().socket();
        // Protection has to happen before connect so that this connection itself leaves outside
        // the VPN.
        mProtect.test(raw);
        try {
            raw.connect(new InetSocketAddress(mHost, mPort));
            // Wraps the already connected socket with autoClose true, so closing the TLS socket
            // also closes raw.
            SSLSocket s = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(raw, mHost, mPort, true);
            s.startHandshake();
            return s;
        } catch (IOException e) {
            // raw is not yet in mOpen, so it is closed here when the connect or handshake fails.
            raw.close();
            throw e;
        }
    }

    /**
     * Synchronized with close(), so no socket can be added after close() has iterated mOpen; one
     * arriving late is closed and the caller gets an IOException.
     */
    private synchronized <T extends Closeable> T keep(T c) throws IOException {
        if (mClosed) {
            c.close();
            throw new IOException("closed");
        }
        mOpen.add(c);
        return c;
    }

    private void pipe(Socket from, Socket to) {
        thread(() -> {
            byte[] buf = new byte[8192];
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                    out.flush();
                }
            } catch (IOException ignored) { }
            // Runs after EOF or an error in this direction, closing both sockets so the opposite
            // pipe stops too.
            drop(from);
            drop(to);
        });
    }

    private void drop(Closeable c) {
        mOpen.remove(c);
        closeQuietly(c);
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Reads one byte at a time so nothing past the line is taken from the stream. Each byte
        // maps to one char, CR is dropped and LF ends the line. EOF returns what has been read so
        // far, which may be empty.
        for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') sb.append((char) c);
        return sb.toString();
    }

    static byte[] read(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        // readFully throws EOFException if the stream ends before n bytes arrive.
        new DataInputStream(in).readFully(b);
        return b;
    }

    private static void thread(Runnable r) {
        new Thread(r).start();
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) { }
    }
}
