/* Stand-in for the video service's API server and its upload host, which can't be had here, on the JDK's
 * HTTPS server. Started on a free loopback port with a key and certificate for the service's hosts that keytool
 * makes and this JVM trusts, it is reached through a CONNECT tunnel that https.proxyHost and https.proxyPort
 * point at, so that the addresses in UploadApi stay as they are. Its protocol is taken from UploadApi alone. */
package videoservice;

import com.mob.tools.utils.Data;
import com.mob.tools.utils.Hashon;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class VideoService implements HttpHandler {

    public static final String UPLOAD_ADDRESS = "https://upload.video-service.example/files/";
    private static final String VIDEO_ADDRESS = "https://upload.video-service.example/videos/";

    private static SSLContext tls;

    private final HttpsServer server;
    private final ServerSocket tunnel;
    /** The duid of each token issued. */
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    /** The write token of each appkey. */
    private final Map<String, String> writeTokens = new ConcurrentHashMap<String, String>();
    private final Map<String, ByteArrayOutputStream> uploads = new ConcurrentHashMap<String, ByteArrayOutputStream>();
    /** The meta that /video/submit recorded, by vid. */
    public final Map<String, HashMap<String, Object>> videos = new ConcurrentHashMap<String, HashMap<String, Object>>();
    /** The videoid that /video/polyvinfo/update recorded, by mainvid. */
    public final Map<String, String> videoIds = new ConcurrentHashMap<String, String>();

    /** Starts on a free loopback port, and sends each https request of this JVM to it. */
    public VideoService() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this);
        server.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(this::tunnel).start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
    }

    public void stop() throws IOException {
        tunnel.close();
        server.stop(0);
    }

    /** A key and certificate for the service's hosts, made once with the JDK's keytool and trusted by this JVM. */
    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            File store = File.createTempFile("video-service", ".p12");
            store.delete();
            store.deleteOnExit();
            char[] password = "video-service".toCharArray();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storepass", new String(password), "-keyalg", "RSA",
                    "-alias", "service", "-dname", "CN=video-service.example", "-validity", "2",
                    "-ext", "SAN=dns:api.video-service.example,dns:upload.video-service.example")
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes());
            if (keytool.waitFor() != 0) {
                throw new IOException(output);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        }
        return tls;
    }

    /** Answers each CONNECT, then passes the bytes both ways between the caller and the HTTPS server. */
    private void tunnel() {
        while (!tunnel.isClosed()) {
            try {
                Socket caller = tunnel.accept();
                new Thread(() -> connect(caller)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void connect(Socket caller) {
        try (Socket client = caller; Socket host = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            // the CONNECT request ends with an empty line
            InputStream in = client.getInputStream();
            for (int breaks = 0; breaks < 4; ) {
                int c = in.read();
                if (c < 0) {
                    return;
                }
                breaks = c == '\r' || c == '\n' ? breaks + 1 : 0;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            Thread back = new Thread(() -> pipe(host, client));
            back.start();
            pipe(client, host);
            back.join();
        } catch (Exception e) {
            // the caller or the server went away
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                upload(ex, path.substring("/files/".length()));
            } else if (path.startsWith("/videos/") && path.endsWith(".mp4")) {
                ByteArrayOutputStream data = uploads.get(path.substring(8, path.length() - 4));
                send(ex, data == null ? 404 : 200, data == null ? null : data.toByteArray());
            } else {
                api(ex, path);
            }
        } catch (Throwable t) {
            send(ex, 400, null);
        } finally {
            ex.close();
        }
    }

    /** Each call's body and answer are JSON, AES-encoded with the MD5 of TOKEN_REQUEST_KEY for /token and of
     * the caller's duid, found by its token, for the rest. */
    private void api(HttpExchange ex, String path) throws Throwable {
        byte[] body = ex.getRequestBody().readAllBytes();
        if (body.length > 1 && body[0] == (byte) 0x1f && body[1] == (byte) 0x8b) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        String key = "/token".equals(path) ? "TOKEN_REQUEST_KEY" : tokens.get(ex.getRequestHeaders().getFirst("token"));
        if (key == null) {
            send(ex, 402, null);
            return;
        }
        Hashon hashon = new Hashon();
        HashMap<String, Object> params = hashon.fromJson(new String(Data.AES128Decode(Data.rawMD5(key), body), "utf-8"));
        HashMap<String, Object> resp = new HashMap<String, Object>();
        resp.put("status", 200);
        resp.put("result", answer(path, params));
        send(ex, 200, Data.AES128Encode(Data.rawMD5(key), hashon.fromHashMap(resp)));
    }

    private HashMap<String, Object> answer(String path, HashMap<String, Object> params) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        String appkey = (String) params.get("appkey");
        if ("/token".equals(path)) {
            String token = UUID.randomUUID().toString();
            tokens.put(token, (String) params.get("duid"));
            result.put("token", token);
        } else if ("/user/baseinfo".equals(path)) {
            result.put("userid", params.get("userid"));
            result.put("videos", vidsWhere("userid", params.get("userid")));
        } else if ("/app/info".equals(path)) {
            result.put("appkey", appkey);
            result.put("videos", vidsWhere("appkey", appkey));
        } else if ("/polyv/getPolyv".equals(path)) {
            result.put("polyvApi_files", UPLOAD_ADDRESS);
            result.put("writetoken", writeTokens.computeIfAbsent(appkey, k -> UUID.randomUUID().toString()));
        } else if ("/video/submit".equals(path)) {
            String vid = (String) params.get("mainvid");
            videos.put(vid, params);
            result.put("vid", vid);
            result.put("title", params.get("title"));
            result.put("mp4url", VIDEO_ADDRESS + vid + ".mp4");
        } else if ("/video/polyvinfo/update".equals(path)) {
            videoIds.put((String) params.get("mainvid"), (String) params.get("videoid"));
            result.put("mainvid", params.get("mainvid"));
            result.put("videoid", params.get("videoid"));
        } else {
            throw new IllegalArgumentException(path);
        }
        return result;
    }

    private ArrayList<String> vidsWhere(String name, Object value) {
        ArrayList<String> vids = new ArrayList<String>();
        for (Map.Entry<String, HashMap<String, Object>> video : videos.entrySet()) {
            if (Objects.equals(video.getValue().get(name), value)) {
                vids.add(video.getKey());
            }
        }
        return vids;
    }

    /** A POST makes an upload of Final-Length bytes; HEAD and GET answer its Offset; a PATCH (a POST with
     * X-HTTP-Method-Override) writes the body at Offset. */
    private void upload(HttpExchange ex, String vid) throws IOException {
        Headers headers = ex.getRequestHeaders();
        String method = headers.containsKey("X-HTTP-Method-Override")
                ? headers.getFirst("X-HTTP-Method-Override") : ex.getRequestMethod();
        if (vid.isEmpty() && "POST".equals(method)) {
            ex.getRequestBody().readAllBytes();
            if (!writeTokens.containsValue(String.valueOf(headers.getFirst("writeToken")))) {
                send(ex, 403, "unknown writeToken".getBytes());
                return;
            }
            vid = UUID.randomUUID().toString().replace("-", "");
            uploads.put(vid, new ByteArrayOutputStream(Integer.parseInt(headers.getFirst("Final-Length"))));
            ex.getResponseHeaders().set("Location", UPLOAD_ADDRESS + vid);
            send(ex, 201, null);
            return;
        }
        ByteArrayOutputStream data = uploads.get(vid);
        if (data == null) {
            send(ex, 404, "PATCH".equals(method) ? "no such upload".getBytes() : null);
        } else if ("PATCH".equals(method)) {
            if (Long.parseLong(headers.getFirst("Offset")) != data.size()) {
                send(ex, 409, ("the offset is " + data.size()).getBytes());
                return;
            }
            // written as it arrives, so that an upload cut off keeps what came
            InputStream in = ex.getRequestBody();
            byte[] buffer = new byte[64 * 1024];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                data.write(buffer, 0, n);
            }
            send(ex, 200, null);
        } else {
            ex.getResponseHeaders().set("Offset", String.valueOf(data.size()));
            send(ex, 200, null);
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            ex.getResponseBody().write(body);
        }
    }
}
