// Stand-in for the vendor's remote diagnosis server (not rebuilt): a TCP server on 127.0.0.1 that the
// app's SocketClient connects to; it sends diagnosis requests to the app and records what comes back.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DiagnosisServer {

    private final ServerSocket serverSocket;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Object lock = new Object();
    private Socket client; // guarded by lock
    private volatile boolean stopped;

    private DiagnosisServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "diagnosis-server");
        t.setDaemon(true);
        t.start();
    }

    public static DiagnosisServer start() {
        try {
            return new DiagnosisServer();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** One client at a time: read it until it goes away, then accept the next one. */
    private void acceptLoop() {
        while (!stopped) {
            Socket s;
            try {
                s = serverSocket.accept();
            } catch (IOException e) {
                return; // server socket closed
            }
            synchronized (lock) {
                client = s;
                lock.notifyAll();
            }
            try {
                InputStream in = s.getInputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    synchronized (received) {
                        received.write(buf, 0, n);
                    }
                }
            } catch (IOException e) {
                // client dropped or socket closed
            } finally {
                closeQuietly(s);
                synchronized (lock) {
                    if (client == s) {
                        client = null;
                    }
                }
            }
        }
    }

    /** Writes a diagnosis request to the connected client, waiting up to 5 s for one to connect. */
    public void send(byte[] request) {
        synchronized (lock) {
            long deadline = System.currentTimeMillis() + 5000;
            while (client == null && !stopped) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (client == null) {
                throw new IllegalStateException("no diagnosis client connected");
            }
            try {
                OutputStream out = client.getOutputStream();
                out.write(request);
                out.flush();
            } catch (IOException e) {
                throw new IllegalStateException("sending to the diagnosis client failed", e);
            }
        }
    }

    /** All bytes received from clients so far. */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public boolean hasClient() {
        synchronized (lock) {
            return client != null && !client.isClosed();
        }
    }

    /** Closes the current client connection, as if the server went away; later clients are accepted. */
    public void dropClient() {
        synchronized (lock) {
            if (client != null) {
                closeQuietly(client);
                client = null;
            }
        }
    }

    public void stop() {
        stopped = true;
        closeQuietly(serverSocket);
        dropClient();
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
