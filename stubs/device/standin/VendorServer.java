// Stand-in for the vendor's web server (not rebuilt): serves firmware.vendor.example and firmware.example
// from stubs/device/vendor through the JVM's HTTP and HTTPS proxy settings, and answers sendMail.php and
// validation.php. Its https answers use a key made once by the JDK's keytool for both host names, which
// the app's https connections trust while the stand-in runs.
// A plain socket server rather than com.sun.net.httpserver, which always overwrites the Date header with
// the current time; validation.php must send the Date given by `now`.
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class VendorServer {

    /** Hours answered by /support/validation.php. */
    public volatile int validityHours = 48;
    /** Every form body posted to /firmware/sendMail.php, in order. */
    public final List<String> mails = new CopyOnWriteArrayList<>();
    /** Every path asked for without TLS, in order. */
    public final List<String> cleartext = new CopyOnWriteArrayList<>();
    /** Milliseconds sent as the Date header of /support/validation.php. */
    public volatile long now = System.currentTimeMillis();

    private final Path root;
    private final Set<String> removed = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, byte[]> replaced = Collections.synchronizedMap(new HashMap<>());
    private final ServerSocket serverSocket;
    private static SSLContext tls;

    private VendorServer(Path root) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(this::acceptLoop, "vendor-server");
    }

    /** Serves stubs/device/vendor (relative to the working directory) and points http(s).proxyHost/Port at it. */
    public static VendorServer start() {
        try {
            VendorServer vs = new VendorServer(Paths.get("stubs", "device", "vendor"));
            HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
            for (String scheme : new String[] {"http", "https"}) {
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", String.valueOf(vs.port()));
            }
            return vs;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The stand-in's TLS key and trust, made once. */
    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            Path store = Files.createTempDirectory("vendor-tls").resolve("vendor.p12");
            char[] password = "standin".toCharArray();
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "standin",
                    "-alias", "vendor", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=firmware.example",
                    "-ext", "SAN=dns:firmware.example,dns:firmware.vendor.example")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagers.init(keys, password);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trustManagers.init(keys);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            tls = context;
        }
        return tls;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (String scheme : new String[] {"http", "https"}) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
    }

    /** The given path answers this text from now on, modified now. */
    public void put(String path, String text) {
        replaced.put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The given path (e.g. "/firmware/firmware.bin") answers 404 from now on. */
    public void remove(String path) {
        removed.add(path.startsWith("/") ? path : "/" + path);
    }

    private void acceptLoop() {
        while (true) {
            Socket s;
            try {
                s = serverSocket.accept();
            } catch (IOException e) {
                return; // stopped
            }
            daemon(() -> serve(s), "vendor-server-connection");
        }
    }

    /** One request per connection; every answer carries "Connection: close". */
    private void serve(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] head = readHead(in);
            if (head == null) {
                return;
            }
            String[] requestLine = head[0].split(" ");
            if (requestLine[0].equals("CONNECT")) {
                // an https URL through the proxy: TLS runs in the tunnel, and the request in it is served as any other
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                s.getOutputStream().flush();
                serve(tls().getSocketFactory().createSocket(s, null, true));
                return;
            }
            int contentLength = 0;
            for (int i = 1; i < head.length; i++) {
                int colon = head[i].indexOf(':');
                if (colon > 0 && head[i].substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    contentLength = Integer.parseInt(head[i].substring(colon + 1).trim());
                }
            }
            byte[] body = in.readNBytes(contentLength);
            // Through a proxy the request line holds the absolute URI; only its path matters.
            String path = requestLine.length > 1 ? URI.create(requestLine[1]).getPath() : null;
            if (!(s instanceof SSLSocket)) {
                cleartext.add(String.valueOf(path));
            }
            handle(s.getOutputStream(), path == null || path.isEmpty() ? "/" : path, body);
        } catch (Exception e) {
            // broken request or client gone: drop the connection
        }
    }

    /** Reads the request line and headers up to the empty line; null if the client closed first. */
    private static String[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            buf.write(c);
            String text = buf.toString(StandardCharsets.ISO_8859_1);
            if (text.endsWith("\r\n\r\n")) {
                return text.trim().split("\r\n");
            }
        }
        return null;
    }

    private void handle(OutputStream out, String path, byte[] body) throws IOException {
        if (removed.contains(path)) {
            respond(out, 404, null, null, new byte[0]);
        } else if (replaced.containsKey(path)) {
            respond(out, 200, null, System.currentTimeMillis(), replaced.get(path));
        } else if (path.equals("/firmware/sendMail.php")) {
            String form = new String(body, StandardCharsets.UTF_8);
            mails.add(form);
            respond(out, 200, null, null, (sendMailAccepted(form) ? "1" : "0").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/support/validation.php")) {
            respond(out, 200, now, null, String.valueOf(validityHours).getBytes(StandardCharsets.UTF_8));
        } else {
            Path file = root.resolve(path.substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                respond(out, 404, null, null, new byte[0]);
                return;
            }
            Long lastModified = path.equals("/list/Data.csv") ? Files.getLastModifiedTime(file).toMillis() : null;
            respond(out, 200, null, lastModified, Files.readAllBytes(file));
        }
    }

    /** email, pass and carName must all be given, non-empty and not "null". */
    private static boolean sendMailAccepted(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        for (String key : new String[] {"email", "pass", "carName"}) {
            String value = fields.get(key);
            if (value == null || value.trim().isEmpty() || value.equals("null")) {
                return false;
            }
        }
        return true;
    }

    private static void respond(OutputStream out, int code, Long date, Long lastModified, byte[] body)
            throws IOException {
        StringBuilder h = new StringBuilder();
        h.append("HTTP/1.1 ").append(code).append(code == 200 ? " OK" : " Not Found").append("\r\n");
        h.append("Date: ").append(httpDate(date != null ? date : System.currentTimeMillis())).append("\r\n");
        if (lastModified != null) {
            h.append("Last-Modified: ").append(httpDate(lastModified)).append("\r\n");
        }
        h.append("Content-Length: ").append(body.length).append("\r\n");
        h.append("Connection: close\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** RFC 1123 date, e.g. "Tue, 03 Jun 2008 11:05:30 GMT". */
    private static String httpDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
