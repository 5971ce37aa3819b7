/*
 * Talks to the video service from BizTask background tasks: fetching a profile or app info,
 * reserving a vid and recording video details, and resuming a PATCH upload of the file bytes, each
 * reporting through sendResult. Every service call goes request, encodeRequest, post,
 * readResponse, decodeResponse, parseResponse. Bodies are JSON encrypted with AES-128 under the
 * MD5 of the device id. Headers carry a token cached in RecPreferences and fetched on demand, and
 * a 402 reply drops it and retries once. uploadVideo resumes from the byte offset the server
 * reports for its url.
 */
package cn.milalia.uploader.biz.upload;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.milalia.core.biz.BaseApi;
import cn.milalia.core.biz.RecLog;
import cn.milalia.core.biz.RecPreferences;
import cn.milalia.core.biz.UploadOffsetNotFoundException;
import cn.milalia.uploader.biz.BizTask;

import com.mob.MobSDK;
import com.mob.commons.SHAREREC;
import com.mob.commons.authorize.DeviceAuthorizer;
import com.mob.tools.network.ByteArrayPart;
import com.mob.tools.network.HttpConnection;
import com.mob.tools.network.HttpResponseCallback;
import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;
import com.mob.tools.network.OnReadListener;
import com.mob.tools.utils.Data;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

public class UploadApi extends BaseApi {

    private static final String IMAGE_UPLOAD_URL = "https://image.video-service.example/upload";
    private static final String AVATAR_UPLOAD_URL = "https://avatar.video-service.example/upload";
    private static final String API_BASE_URL = "https://api.video-service.example";

    /**
     * Only stored and returned by the two accessors below; no request in this class checks it.
     */
    private static boolean enabled;

    public static void setEnabled(boolean enabled) {
        UploadApi.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Shared path for every service call: adds plat=1 to the caller's map, changing that map in
     * place, then encrypts it under a key derived from duid and posts it with the given token.
     * Through post, duid also keys the decryption of the reply.
     */
    private static HashMap<String, Object> request(String url, HashMap<String, Object> data,
                                                   String duid, String token, boolean compress)
                                                   throws Throwable {
        RecLog.getInstance().d("\t\t\turl: " + url);
        data.put("plat", 1);
        byte[] bData = encodeRequest(data, duid, compress);
        return post(url, duid, token, bData);
    }

    private static String getUserInfoUrl() {
        return API_BASE_URL + "/user/baseinfo";
    }

    /**
     * Runs on a BizTask; a null uid asks for the signed-in user's own profile, because userid
     * falls back to myid. The callback gets arg1 1 with the reply's result object, or arg1 0 with
     * the Throwable.
     */
    public static void getProfile(final String uid , final Handler.Callback callback) {
        BizTask task = new BizTask("getProfile") {

            @Override
            protected void onError(Throwable t) {
                sendResult(0, t, callback);
            }

            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("appkey", MobSDK.getAppkey());

                String duid = getDeviceId();
                params.put("duid", duid);
                String myId = RecPreferences.getInstance().getUserId();
                params.put("myid", myId);
                params.put("userid", uid == null ? myId : uid);
                HashMap<String, Object> res = request(getUserInfoUrl(), params, duid,
                        getToken(), false);

                sendResult(1, res.get("result"), callback);
            }

        };
        task.start();
    }

    private static String getAppInfoUrl() {
        return API_BASE_URL + "/app/info";
    }

    /**
     * Blocks on the network and throws on failure; getAppInfo wraps it in a BizTask. A null appkey
     * falls back to the SDK's own appkey, and only the result object of the reply is returned.
     */
    public static HashMap<String, Object> fetchAppInfo(String appkey) throws Throwable {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appkey", appkey == null ? MobSDK.getAppkey() : appkey);

        String duid = getDeviceId();
        params.put("duid", duid);
        params.put("userid", RecPreferences.getInstance().getUserId());
        HashMap<String, Object> res = request(getAppInfoUrl(), params, duid, getToken(), false);

        return (HashMap<String, Object>) res.get("result");
    }

    public static void getAppInfo(final String appkey , final Handler.Callback callback) {
        BizTask task = new BizTask("getAppInfo") {

            @Override
            protected void onError(Throwable t) {
                sendResult(0, t, callback);
            }

            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> app = fetchAppInfo(appkey);
                sendResult(1, app, callback);
            }

        };
        task.start();
    }

    /**
     * Reserves a vid for the file at localPath: fetchPolyvInfo supplies the files endpoint and
     * write token, requestVid registers the file size and texts, and updatePolyvInfo records
     * localPath under that vid. The result map carries the vid and uploadUrl, which is the
     * endpoint with the vid appended.
     */
    public static void updateVid(final String localPath, final String title, String desc,
                                 final Handler.Callback callback) {
        BizTask task = new BizTask("updateVid") {

            @Override
            protected void onError(Throwable t) {
                sendResult(0, t, callback);
            }

            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> polyv = fetchPolyvInfo();
                String url = (String) polyv.get("polyvApi_files");
                RecLog.getInstance().d("updateVid\t\t\t\turl: " + url);
                String writeToken = (String) polyv.get("writetoken");
                String vid = requestVid(url, new File(localPath).length(), writeToken, title, desc, "mp4");
                RecLog.getInstance().d("updateVid\t\t\t\tvid: " + vid);
                String uploadUrl = url + vid;
                updatePolyvInfo(localPath, vid);
                HashMap<String, Object> result = new HashMap<String, Object>();
                result.put("uploadUrl", uploadUrl);
                result.put("vid", vid);
                sendResult(1, result, callback);
            }

        };
        task.start();
    }

    /**
     * Same reservation as updateVid but without a description; postVideoMeta then submits
     * duration, orientation and attdata. Its result map gets uploadUrl and vid added before being
     * sent.
     */
    public static void submitVideo(final String localPath, final String title,
                                   final HashMap<String, String> attdata, final Handler.Callback callback) {
        BizTask task = new BizTask("submitVideo") {

            @Override
            protected void onError(Throwable t) {
                sendResult(0, t, callback);
            }

            @Override
            protected void execute() throws Throwable {
                HashMap<String, Object> polyv = fetchPolyvInfo();
                String url = (String) polyv.get("polyvApi_files");
                RecLog.getInstance().d("submitVideo\t\t\t\turl: " + url);
                String writeToken = (String) polyv.get("writetoken");
                String vid = requestVid(url, new File(localPath).length(), writeToken, title, null, "mp4");
                RecLog.getInstance().d("submitVideo\t\t\t\tvid: " + vid);
                String uploadUrl = url + vid;
                HashMap<String, Object> result = postVideoMeta(localPath, title, attdata, vid);
                result.put("uploadUrl", uploadUrl);
                result.put("vid", vid);
                sendResult(1, result, callback);
            }

        };
        task.start();
    }

    private static String getSubmitVideoUrl() {
        return API_BASE_URL + "/video/submit";
    }

    // status: 0 = failure (obj is the Throwable), 1 = success, 2 = upload progress in percent
    private static void sendResult(int status, Object obj, Handler.Callback callback) {
        // A failure with no callback would otherwise go unseen, so its Throwable is logged; the
        // message is still sent.
        if (status == 0) {
            Throwable t = (Throwable) obj;
            if (callback == null) {
                RecLog.getInstance().d( "=====================");
                RecLog.getInstance().d("throwResult catches error but callback param is null");
                RecLog.getInstance().d(t);
                RecLog.getInstance().d("=====================");
            }
        }
        // arg1 carries the status and obj the payload; UIHandler delivers the message to callback.
        Message msg = new Message();
        msg.arg1 = status;
        msg.obj = obj;
        UIHandler.sendMessage(msg, callback);
    }

    /**
     * Sends title, duration, screen orientation, user id, main vid and attdata for an already
     * reserved vid, and returns the result object of the reply.
     */
    private static HashMap<String, Object> postVideoMeta(String localPath, String title,
                                                         HashMap<String, String> attdata, String vid) throws Throwable {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appkey", MobSDK.getAppkey());

        String duid = getDeviceId();
        params.put("duid", duid);
        params.put("plat", 1);
        params.put("title", title);

        MediaMetadataRetriever mr = new MediaMetadataRetriever();
        mr.setDataSource(localPath);

        String timeStamp = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        long duration;
        // Duration metadata is in milliseconds and may be missing or unparsable, which falls back
        // to 0; for example "125400" becomes 125 after the division below.
        try {
            duration = ResHelper.parseLong(timeStamp);
        } catch (Throwable t) {
            duration = 0;
        }
        params.put("length", (duration / 1000));

        params.put("userid", RecPreferences.getInstance().getUserId());

        String widthStr = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String heightStr = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        mr.release();
        // 1 when the video is wider than tall, otherwise 2, so a square 720x720 video gets 2.
        int screenType = ResHelper.parseInt(widthStr) > ResHelper.parseInt(heightStr) ? 1 : 2;
        params.put("screenType", screenType);


        params.put("mainvid", vid);

        // attdata is flattened into a list of key/value maps, so {lang: en} becomes [{key: lang,
        // value: en}]; a null map sends an empty list.
        ArrayList<HashMap<String, String>> atts = new ArrayList<HashMap<String,String>>();
        if (attdata != null) {
            for (Map.Entry<String, String> pair : attdata.entrySet()) {
                HashMap<String, String> item = new HashMap<String, String>();
                item.put("key", pair.getKey());
                item.put("value", pair.getValue());
                atts.add(item);
            }
        }
        params.put("attdata", atts);

        HashMap<String, Object> res = request(getSubmitVideoUrl(), params, duid, getToken(), false);

        return (HashMap<String, Object>) res.get("result");
    }

    private static String getPolyvUrl() {
        return API_BASE_URL + "/polyv/getPolyv";
    }

    private static HashMap<String, Object> fetchPolyvInfo() throws Throwable {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appkey", MobSDK.getAppkey());

        String duid = getDeviceId();
        params.put("duid", duid);
        HashMap<String, Object> res = request(getPolyvUrl(), params, duid, getToken(), false);

        return (HashMap<String, Object>) res.get("result");
    }

    /**
     * Registers a file of fileSize bytes with the write token; an empty title, desc or ext is left
     * out of the form. The server answers with a Location header, and the vid is that value with
     * url cut from its front.
     */
    private static String requestVid(final String url, long fileSize, String writeToken,
                                     String title, String desc, String ext) throws Throwable {
        ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
        headers.add(new KVPair<String>("Final-Length", String.valueOf(fileSize)));
        headers.add(new KVPair<String>("writeToken", writeToken));

        ArrayList<KVPair<String>> postParams = new ArrayList<KVPair<String>>();
        if (!TextUtils.isEmpty(title)) {
            postParams.add(new KVPair<String>("title", title));
        }
        if (!TextUtils.isEmpty(desc)) {
            postParams.add(new KVPair<String>("desc", desc));
        }
        if (!TextUtils.isEmpty(ext)) {
            postParams.add(new KVPair<String>("ext", ext));
        }

        final HashMap<String, String> result = new HashMap<String, String>();
        NetworkHelper network = new NetworkHelper();
        network.getHttpPostResponse(url, postParams, null, headers, new HttpResponseCallback() {
            public void onResponse(HttpConnection conn) throws Throwable {
                Map<String, List<String>> headers = conn.getHeaderFields();
                if (headers != null) {
                    Set<Map.Entry<String, List<String>>> entries = headers.entrySet();
                    for (Map.Entry<String, List<String>> entry : entries) {
                        String key = String.valueOf(entry.getKey());
                        if ("Location".equals(key)) {
                            String value = entry.getValue().get(0);
                            // Relies on Location starting with url: a url ending in /files/ and a
                            // Location ending in /files/abc123 give vid abc123, which the callers
                            // append to url again as uploadUrl.
                            String vid = value.substring(url.length());
                            result.put("vid", vid);
                        }
                    }
                }
            }
        }, null);
        // The callback stores vid only when the header was found, so a missing Location surfaces
        // here as an exception naming the url.
        if (result.get("vid") == null) {
            throw new Throwable("No Location in the response to " + url);
        }
        return result.get("vid");
    }

    private static String getPolyvInfoUpdateUrl() {
        return API_BASE_URL + "/video/polyvinfo/update";
    }

    /**
     * Links the local path, sent as videoid, to the reserved vid; the reply only matters for the
     * errors post and parseResponse throw.
     */
    private static void updatePolyvInfo(String localPath, String vid) throws Throwable {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appkey", MobSDK.getAppkey());

        String duid = getDeviceId();
        params.put("duid", duid);
        params.put("videoid", localPath);
        params.put("mainvid", vid);

        request(getPolyvInfoUpdateUrl(), params, duid, getToken(), false);
    }

    /**
     * Asks the server how many bytes of the upload it already holds, first from the Offset header
     * of a HEAD request, then from a plain GET. A separate found flag is needed because 0 is a
     * real offset for an upload that has not started.
     */
    private static long getUploadOffset(String url) throws Throwable {
        long offset = 0;
        boolean success = false;

        NetworkHelper network = new NetworkHelper();
        ArrayList<KVPair<String[]>> headers = network.httpHead(url, null, null, null, null);
        for (KVPair<String[]> pair : headers) {
            if ("Offset".equals(pair.name)) {
                offset = ResHelper.parseLong(pair.value[0]);
                success = true;
                break;
            }
        }
        if (!success) {
            // res[0] holds the parsed offset and res[1] becomes 1 only when the header was seen,
            // since the anonymous callback can write back only through an array.
            final long[] res = new long[2];
            network.rawGet(url, new HttpResponseCallback() {
                public void onResponse(HttpConnection conn) throws Throwable {
                    Map<String, List<String>> headers = conn.getHeaderFields();
                    for (String key : headers.keySet()) {
                        if ("Offset".equals(key)) {
                            List<String> vs = headers.get(key);
                            res[0] = ResHelper.parseLong(vs.get(0));
                            res[1] = 1;
                            break;
                        }
                    }
                }
            }, null);
            success = res[1] == 1;
            offset = res[0];
        }

        if (!success) {
            // Neither request reported an offset, so uploadVideo has no point to resume from and
            // fails through onError.
            throw new UploadOffsetNotFoundException();
        }

        return offset;
    }

    /**
     * Reads the server's offset for url, then PATCHes localPath from that offset with a matching
     * Offset header. Progress arrives as arg1 2 with a percent, success as arg1 1 with null, and
     * failure as arg1 0.
     */
    public static void uploadVideo(final String localPath, final String url,
                                   final HashMap<String, Object> stopFlags, final Handler.Callback callback) {
        BizTask task = new BizTask("uploadVideo") {
            @Override
            protected void onError(Throwable t) {
                sendResult(0, t, callback);
            }

            @Override
            protected void execute() throws Throwable {
                final long length = new File(localPath).length();
                final long offset = getUploadOffset(url);
                RecLog.getInstance().d("uploadVideo\t\t\t offset: " + offset);

                ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
                headers.add(new KVPair<String>("Offset", String.valueOf(offset)));
                KVPair<String> data = new KVPair<String>("file", localPath);

                NetworkHelper network = new NetworkHelper();
                OnReadListener listener = new OnReadListener() {
                    public void onRead(long count) throws IOException {
                        // The percent counts bytes already on the server, so a resumed upload
                        // shows overall progress; for example an offset of 40 MB, count 10 MB and
                        // length 100 MB give 50.
                        int percent = (int) ((offset + count) * 100 / length);
                        sendResult(2, percent, callback);
                        // Throwing here is what stops a transfer: any entry put into stopFlags
                        // aborts the upload at the next read report.
                        if (stopFlags.size() > 0) {
                            throw new RuntimeException("network is stopped");
                        }
                    }
                };
                HttpResponseCallback responseCallback = new HttpResponseCallback() {
                    public void onResponse(HttpConnection conn) throws Throwable {
                        int status = conn.getResponseCode();
                        // Only 200 and 201 count as success; otherwise the error body is read line
                        // by line and thrown as JSON holding error and status, which reaches
                        // onError.
                        if (status != 200 && status != 201) {
                            StringBuilder sb = new StringBuilder();
                            InputStreamReader isr = new InputStreamReader(conn.getErrorStream(), Charset.forName("utf-8"));
                            BufferedReader hbr = new BufferedReader(isr);
                            String line = hbr.readLine();
                            while (line != null) {
                                if (sb.length() > 0) {
                                    sb.append('\n');
                                }
                                sb.append(line);
                                line = hbr.readLine();
                            }
                            hbr.close();
                            HashMap<String, Object> err = new HashMap<String, Object>();
                            err.put("error", sb.toString());
                            err.put("status", status);
                            throw new Throwable(new Hashon().fromHashMap(err));
                        }
                    }
                };

                NetworkHelper.NetworkTimeOut timeout = null;
                // Files over 20*1024*1024 bytes (20971520) get unlimited connect and read
                // timeouts; smaller ones pass null.
                if (length > 20*1024*1024) {
                    timeout = new NetworkHelper.NetworkTimeOut();
                    timeout.connectionTimeout = Integer.MAX_VALUE;
                    timeout.readTimout = Integer.MAX_VALUE;
                }
                network.httpPatch(url, null, data, offset, headers, listener, responseCallback, timeout);
                // Reached only when httpPatch returned without an exception from the listener or
                // the response callback.
                sendResult(1, null, callback);
            }
        };
        task.start();
    }

    /**
     * Fills resps from one response: a 200 stores the whole body under bResp, and anything else
     * stores the SDK-REASON header as errorMessage. Whenever no body was stored, status and
     * description are added, so post finds a non-empty map once this has run.
     */
    private static void readResponse(HttpConnection conn, HashMap<String, Object> resps)
                                     throws Throwable {
        int status = conn.getResponseCode();
        if (status == 200) {
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] data = new byte[64 * 1024];
            int count = is.read(data);
            while (count > 0) {
                baos.write(data, 0, count);
                count = is.read(data);
            }
            baos.flush();
            is.close();
            baos.close();
            data = baos.toByteArray();
            resps.put("bResp", data);
        } else {
            // A 402 also clears the cached token, so the next getToken fetches a new one.
            if (status == 402) {
                RecPreferences.getInstance().setToken( "");
            }
            for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                String key = entry.getKey();
                if ("SDK-REASON".equals(key)) {
                    resps.put("errorMessage", entry.getValue().get(0));
                    break;
                }
            }
        }

        byte[] data = (byte[]) resps.get("bResp");
        if (data == null || data.length <= 0) {
            resps.put("status", status);
            resps.put("description", getErrorDesc(status));
        }
    }

    /**
     * hash is the CRC32 of the exact bytes sent, which post receives already encrypted. A null or
     * empty token is sent as an empty value, and authtoken is added only when one is stored.
     */
    private static ArrayList<KVPair<String>> buildHeaders(byte[] data, String token) throws Throwable {
        ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
        headers.add(new KVPair<String>("appkey", MobSDK.getAppkey()));
        headers.add(new KVPair<String>("token", TextUtils.isEmpty(token) ? "" : token));
        headers.add(new KVPair<String>("hash", Data.CRC32(data)));
        headers.add(new KVPair<String>("recver", "2.0.11"));
        headers.add(new KVPair<String>("recplat", recPlat));
        String authToken = RecPreferences.getInstance().getAuthToken();
        if (!TextUtils.isEmpty(authToken)) {
            headers.add(new KVPair<String>("authtoken", authToken));
        }
        return headers;
    }

    /**
     * Posts the encoded body and returns the decoded reply as a map; resp is read right after
     * rawPost, so the code relies on the callback having run by then.
     */
    private static HashMap<String, Object> post(final String url, final String deviceId,
                                                final String token,
                                                final byte[] data) throws Throwable {
        // An array so the anonymous callback can count; it caps the token retry at one.
        final int[] retries = new int[] { 0 };
        final ByteArrayPart part = new ByteArrayPart();
        part.append(data);
        ArrayList<KVPair<String>> headers = buildHeaders(data, token);

        final HashMap<String, Object> resp = new HashMap<String, Object>();
        final NetworkHelper network = new NetworkHelper();
        HttpResponseCallback callback = new HttpResponseCallback() {
            public void onResponse(HttpConnection conn) throws Throwable {
                int status = conn.getResponseCode();
                // on 402 the cached token is dropped and the request is sent once more with a new one
                if (status == 402 && retries[0] < 1) {
                    retries[0]++;
                    RecPreferences.getInstance().setToken( "");
                    String newToken = getToken();
                    ArrayList<KVPair<String>> newHeaders = buildHeaders(data, newToken);
                    // Passing this routes the retried response through the same callback; with
                    // retries now 1, a second 402 falls through to readResponse. The same
                    // encrypted part is reused, since its key comes from deviceId, not the token.
                    network.rawPost(url, newHeaders, part, this, null);
                } else {
                    readResponse(conn, resp);
                }
            }
        };
        network.rawPost(url, headers, part, callback, null);

        // Empty only when the callback never ran; a failed status still leaves status and
        // description in resp, which is thrown as JSON below.
        if (resp == null || resp.size() <= 0) {
            throw new Throwable("Response is empty");
        }

        byte[] bResp = (byte[]) resp.get("bResp");
        if (bResp == null || bResp.length <= 0) {
            Hashon hashon = new Hashon();
            throw new Throwable(hashon.fromHashMap(resp));
        }

        String json = decodeResponse(bResp, deviceId);
        RecLog.getInstance().d("resp: " + json.length() + " chars");
        return parseResponse(json);
    }

    private static String getDeviceId() throws Throwable {
        return DeviceAuthorizer.authorize(new SHAREREC());
    }

    private static String getTokenUrl() {
        return API_BASE_URL + "/token";
    }

    /**
     * Returns the token cached in RecPreferences, fetching and caching one only when it is empty.
     * The token request is encrypted with a key derived from the fixed string TOKEN_REQUEST_KEY
     * instead of the device id, and it sends no token.
     */
    private static String getToken() throws Throwable {
        RecPreferences pi = RecPreferences.getInstance();
        String token = pi.getToken();
        if (!TextUtils.isEmpty(token)) {
            return token;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appkey", MobSDK.getAppkey());
        params.put("duid", getDeviceId());
        HashMap<String, Object> resp = request(getTokenUrl(), params, "TOKEN_REQUEST_KEY", null, false);

        // A reply without a token is thrown as the JSON of the whole response instead of being
        // cached.
        token = (String) ((HashMap<String, Object>) resp.get("result")).get("token");
        if (!TextUtils.isEmpty(token)) {
            pi.setToken( token);
        } else {
            throw new Throwable(new Hashon().fromHashMap(resp));
        }
        return token;
    }


    /**
     * Serializes data to JSON and encrypts it with AES-128 under the 16-byte MD5 of deviceId. It
     * gzips the ciphertext only when compress is set, and every caller here passes false.
     */
    private static byte[] encodeRequest(HashMap<String, Object> data, String deviceId, boolean compress) throws Throwable {
        Hashon hashon = new Hashon();
        String json = hashon.fromHashMap(data);
        RecLog.getInstance().d("data before encode: " + json);
        byte[] pkey = Data.rawMD5(deviceId);
        byte[] bData = Data.AES128Encode(pkey, json);
        if (compress) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(baos);
            gos.write(bData);
            gos.close();
            bData = baos.toByteArray();
        }
        return bData;
    }

    /**
     * Reverses encodeRequest with the same deviceId-derived key, with no gunzip step; an empty
     * decrypted text is an error.
     */
    private static String decodeResponse(byte[] data, String deviceId) throws Throwable {
        byte[] key = Data.rawMD5(deviceId);
        byte[] dec = Data.AES128Decode(key, data);
        String json = new String(dec, "utf-8");
        if (TextUtils.isEmpty(json)) {
            throw new Throwable("Response is empty");
        }
        return json;
    }

    /**
     * A reply counts only when its status field is the Integer 200. A missing or non-Integer
     * status throws the raw JSON, and any other number throws the reply with a localized
     * description added.
     */
    private static HashMap<String, Object> parseResponse(String json) throws Throwable {
        Hashon hashon = new Hashon();
        HashMap<String, Object> resp = hashon.fromJson(json);
        if (resp == null || resp.size() <= 0) {
            throw new Throwable("Response is empty");
        }

        Object statusInfo = resp.get("status");
        if (statusInfo instanceof Integer) {
            int status = (Integer) statusInfo;
            if (status != 200) {
                String desc = getErrorDesc(status);
                resp.put("description", desc);
                throw new Throwable(hashon.fromHashMap(resp));
            }
        } else {
            throw new Throwable(json);
        }
        return resp;
    }

    /**
     * Looks up the string resource named srec_error_desc_ plus the status, for example
     * srec_error_desc_402; returns null when no such resource exists or the lookup fails.
     */
    private static String getErrorDesc(int status) {
        String descKey = "srec_error_desc_" + status;
        try {
            int id = ResHelper.getStringRes(MobSDK.getContext(), descKey);
            if (id > 0) {
                return MobSDK.getContext().getString(id);
            }
        } catch(Throwable t) {
            RecLog.getInstance().w(t);
        }
        return null;
    }

}
