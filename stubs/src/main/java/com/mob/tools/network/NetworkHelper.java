/* Stand-in for the helper SDK's HTTP client (no registry serves that SDK), over the JDK's HttpURLConnection.
 * HttpURLConnection refuses PATCH, so httpPatch sends a POST that names PATCH in X-HTTP-Method-Override. */
package com.mob.tools.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NetworkHelper {

    public static class NetworkTimeOut {
        public int connectionTimeout;
        public int readTimout;
    }

    public void rawPost(String url, ArrayList<KVPair<String>> headers, ByteArrayPart part,
                        HttpResponseCallback callback, NetworkTimeOut timeout) throws Throwable {
        HttpURLConnection conn = open(url, "POST", headers, timeout);
        send(conn, part.toByteArray());
        answer(conn, callback);
    }

    /** Posts the values as a form; no caller hands in a file part. */
    public void getHttpPostResponse(String url, ArrayList<KVPair<String>> values, KVPair<String> file,
                                    ArrayList<KVPair<String>> headers, HttpResponseCallback callback,
                                    NetworkTimeOut timeout) throws Throwable {
        StringBuilder form = new StringBuilder();
        for (KVPair<String> value : values) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(value.name, "utf-8")).append('=')
                    .append(URLEncoder.encode(value.value, "utf-8"));
        }
        HttpURLConnection conn = open(url, "POST", headers, timeout);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        send(conn, form.toString().getBytes("utf-8"));
        answer(conn, callback);
    }

    /** The answer's headers, each with all its values. */
    public ArrayList<KVPair<String[]>> httpHead(String url, ArrayList<KVPair<String>> values, KVPair<String> file,
                                                ArrayList<KVPair<String>> headers, NetworkTimeOut timeout)
                                                throws Throwable {
        HttpURLConnection conn = open(url, "HEAD", headers, timeout);
        ArrayList<KVPair<String[]>> res = new ArrayList<KVPair<String[]>>();
        try {
            for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                if (entry.getKey() != null) {
                    res.add(new KVPair<String[]>(entry.getKey(), entry.getValue().toArray(new String[0])));
                }
            }
        } finally {
            conn.disconnect();
        }
        return res;
    }

    public void rawGet(String url, HttpResponseCallback callback, NetworkTimeOut timeout) throws Throwable {
        answer(open(url, "GET", null, timeout), callback);
    }

    /** Sends the file named by file.value from offset on, telling listener the bytes sent so far. */
    public void httpPatch(String url, ArrayList<KVPair<String>> values, KVPair<String> file, long offset,
                          ArrayList<KVPair<String>> headers, OnReadListener listener,
                          HttpResponseCallback callback, NetworkTimeOut timeout) throws Throwable {
        HttpURLConnection conn = open(url, "POST", headers, timeout);
        conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        InputStream in = new FileInputStream(file.value);
        try {
            in.skip(offset);
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(new File(file.value).length() - offset);
            OutputStream out = conn.getOutputStream();
            byte[] buffer = new byte[64 * 1024];
            long count = 0;
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
                out.flush();
                count += n;
                if (listener != null) {
                    listener.onRead(count);
                }
            }
            out.close();
            answer(conn, callback);
        } finally {
            in.close();
            conn.disconnect();
        }
    }

    private static HttpURLConnection open(String url, String method, ArrayList<KVPair<String>> headers,
                                          NetworkTimeOut timeout) throws Throwable {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        if (headers != null) {
            for (KVPair<String> header : headers) {
                conn.setRequestProperty(header.name, header.value);
            }
        }
        if (timeout != null) {
            conn.setConnectTimeout(timeout.connectionTimeout);
            conn.setReadTimeout(timeout.readTimout);
        }
        return conn;
    }

    private static void send(HttpURLConnection conn, byte[] body) throws Throwable {
        conn.setDoOutput(true);
        conn.setFixedLengthStreamingMode(body.length);
        OutputStream out = conn.getOutputStream();
        out.write(body);
        out.close();
    }

    private static void answer(HttpURLConnection conn, HttpResponseCallback callback) throws Throwable {
        if (callback != null) {
            callback.onResponse(new HttpConnection(conn));
        }
    }
}
