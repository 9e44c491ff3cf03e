// Stand-in for the live-streaming service that LiveUtils calls at https://live.example/api/live/*.
package com.alvaza.shadows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * A working replacement of the live service, on 127.0.0.1. It is an HTTPS tunnel proxy: the test
 * run points https traffic at it (https.proxyHost/https.proxyPort) and trusts its certificate for
 * live.example (javax.net.ssl.trustStore=stubs/certs/live.example.p12), so LiveUtils keeps its
 * fixed URLs. State is in memory:
 * getuserinfo(uid) gives the user's live id (made on first sight, status 1 = live);
 * getuploadpath(liveid) gives the upload URL; upload (multipart "upfile" + liveid) keeps the file's
 * name and size; getinfo(liveid) gives uid, status and uploads; setliveid(liveid, status) sets the
 * status (2 reconnecting, 3 pausing, 4 ended); getliveuser lists the lives not ended.
 * Answers are {"code":200,"data":...}, or {"code":404,"msg":...} for an unknown live id.
 */
public class LiveService extends Dispatcher {
    public static final String KEYSTORE = "stubs/certs/live.example.p12";
    private static final String PASSWORD = "changeit";

    private final MockWebServer server = new MockWebServer();
    private final Map<String, String> liveOfUser = new HashMap<>();
    private final Map<String, JSONObject> lives = new LinkedHashMap<>();

    public int start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        server.useHttps(context.getSocketFactory(), true);
        server.setDispatcher(this);
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        return server.getPort();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /**
     * The live with that id, or null.
     */
    public synchronized JSONObject live(String liveid) {
        return lives.get(liveid);
    }

    /**
     * Every connection starts with the proxy's CONNECT, after which TLS begins.
     */
    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END).clearHeaders();
        }
        try {
            String path = request.getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> params = params(request);
            if ("getliveuser".equals(name)) {
                JSONArray users = new JSONArray();
                for (JSONObject live : lives.values()) {
                    if (live.getInt("status") != 4) {
                        users.put(new JSONObject().put("uid", live.get("uid")).put("liveid", live.get("liveid")));
                    }
                }
                return answer(users);
            }
            if ("getuserinfo".equals(name)) {
                String uid = params.get("uid");
                String liveid = liveOfUser.get(uid);
                if (liveid == null) {
                    liveid = "live" + (lives.size() + 1);
                    liveOfUser.put(uid, liveid);
                    lives.put(liveid, new JSONObject().put("liveid", liveid).put("uid", uid)
                            .put("status", 1).put("uploads", new JSONArray()));
                }
                return answer(lives.get(liveid));
            }
            JSONObject live = lives.get(params.get("liveid"));
            if (live == null) {
                return new MockResponse().setBody(new JSONObject().put("code", 404)
                        .put("msg", "no live " + params.get("liveid")).toString());
            }
            switch (name) {
                case "getinfo":
                    return answer(live);
                case "getuploadpath":
                    return answer(new JSONObject().put("liveid", live.get("liveid"))
                            .put("url", "https://live.example/api/live/upload"));
                case "setliveid":
                    live.put("status", Integer.parseInt(params.get("status")));
                    return answer(live);
                case "upload":
                    JSONObject file = new JSONObject().put("name", params.get("upfile"))
                            .put("size", Integer.parseInt(params.get("upfile.size")));
                    live.getJSONArray("uploads").put(file);
                    return answer(file);
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (JSONException | RuntimeException e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
        }
    }

    private static MockResponse answer(Object data) throws JSONException {
        return new MockResponse().setHeader("Content-Type", "application/json")
                .setBody(new JSONObject().put("code", 200).put("data", data).toString());
    }

    /**
     * The request's parameters from a form, JSON or multipart body. A multipart file part gives
     * its file name under the field name and its byte count under name + ".size".
     */
    private static Map<String, String> params(RecordedRequest request) throws JSONException {
        Map<String, String> params = new HashMap<>();
        String type = String.valueOf(request.getHeader("Content-Type"));
        if (type.startsWith("application/json")) {
            JSONObject json = new JSONObject(request.getBody().readUtf8());
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.getString(key));
            }
        } else if (type.startsWith("multipart/")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            String body = request.getBody().readString(StandardCharsets.ISO_8859_1);
            for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String head = part.substring(0, split);
                String content = part.substring(split + 4, part.length() - 2);
                String field = between(head, "name=\"", "\"");
                String fileName = between(head, "filename=\"", "\"");
                if (fileName == null) {
                    params.put(field, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                } else {
                    params.put(field, fileName);
                    params.put(field + ".size", Integer.toString(content.length()));
                }
            }
        } else {
            for (String pair : request.getBody().readUtf8().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    try {
                        params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                                URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    } catch (java.io.UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return params;
    }

    private static String between(String text, String start, String end) {
        int from = text.indexOf(start);
        if (from < 0) {
            return null;
        }
        from += start.length();
        return text.substring(from, text.indexOf(end, from));
    }
}
