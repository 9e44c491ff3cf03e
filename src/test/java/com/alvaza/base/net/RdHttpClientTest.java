/*
 * Exercises RdHttpClient's static calls against a loopback MockWebServer: GET with a query, form
 * POST, JSON POST, asynchronous POST with a JSON handler, multipart upload, URL checking and an
 * unreachable host. setUp calls init with a key and secret before each test. The tests then read
 * the recorded requests to check the Appkey, Nonce, Timestamp and Signature headers alongside each
 * body.
 */
package com.alvaza.base.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvaza.MainLooper;
import com.alvaza.base.http.NameValuePair;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class RdHttpClientTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // init must run before any request, since every assertion on the Appkey header expects
        // this key.
        RdHttpClient.init("key1", "secret1");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void getAndFormPostCarrySignedHeaders() throws Exception {
        server.enqueue(new MockResponse().setBody("got"));
        server.enqueue(new MockResponse().setBody("posted"));

        // NameValuePair arguments become the query string for get and a form-encoded body for
        // post.
        assertEquals("got", RdHttpClient.get(server.url("/api").toString(), new NameValuePair("a", "1")));
        assertEquals("posted", RdHttpClient.post(server.url("/form").toString(), new NameValuePair("b", "2")));

        RecordedRequest get = server.takeRequest();
        assertEquals("/api?a=1", get.getPath());
        assertEquals("key1", get.getHeader("Appkey"));
        // The signature must be the SHA1 of the secret, nonce and timestamp concatenated in that
        // order; changing the order changes the hash.
        assertEquals(SHA1.toSHA1("secret1" + get.getHeader("Nonce") + get.getHeader("Timestamp")),
                get.getHeader("Signature"));
        RecordedRequest post = server.takeRequest();
        assertEquals("POST", post.getMethod());
        assertEquals("b=2", post.getBody().readUtf8());
        assertEquals("key1", post.getHeader("Appkey"));
    }

    @Test
    public void jsonPostsAndAsyncPostAnswerTheHandler() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        // Text before the JSON object checks that the async handler still receives the parsed
        // object, here with n equal to 3.
        server.enqueue(new MockResponse().setBody("junk before {\"code\":200,\"n\":3}"));

        assertEquals("ok", RdHttpClient.PostJson(server.url("/json").toString(), new NameValuePair("k", "v")));
        RecordedRequest json = server.takeRequest();
        assertTrue(json.getHeader("Content-Type").startsWith("application/json"));
        // The pairs are sent as a single JSON object, so key k must read back as v.
        assertEquals("v", new JSONObject(json.getBody().readUtf8()).getString("k"));

        final AtomicReference<Object> answer = new AtomicReference<>();
        Map<String, String> form = new HashMap<>();
        form.put("uid", "7");
        RdHttpClient.asyncPost(server.url("/async").toString(), new JsonHttpResHandler() {
            @Override
            public void onSuccess(int statusCode, Object response) {
                answer.set(response);
            }
        }, form);
        // asyncPost returns at once and the answer reaches the handler later, so the test waits
        // for it before reading n.
        assertTrue(MainLooper.waitFor(() -> answer.get() != null));
        assertEquals(3, ((JSONObject) answer.get()).getInt("n"));
        RecordedRequest async = server.takeRequest();
        assertEquals("uid=7", async.getBody().readUtf8());
        assertEquals("key1", async.getHeader("Appkey"));
    }

    @Test
    public void postFileUploadsTheFileWithTheHeaders() throws Exception {
        File file = File.createTempFile("upload", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("file-bytes".getBytes("UTF-8"));
        }
        server.enqueue(new MockResponse().setBody("stored"));

        java.util.List<NameValuePair> files = new java.util.ArrayList<>();
        files.add(new NameValuePair("upfile", file.getAbsolutePath()));
        // The file pair points at the temp file by absolute path, and the first argument is passed
        // as null.
        assertEquals("stored", RdHttpClient.postFile(null, server.url("/up").toString(), files,
                new NameValuePair("liveid", "9")));

        RecordedRequest up = server.takeRequest();
        String body = up.getBody().readUtf8();
        assertTrue(up.getHeader("Content-Type").startsWith("multipart/form-data"));
        // The part carries the file's own name and bytes, and the extra pair travels as a separate
        // form field named liveid.
        assertTrue(body.contains("filename=\"" + file.getName() + "\""));
        assertTrue(body.contains("file-bytes"));
        assertTrue(body.contains("name=\"liveid\""));
        assertEquals("key1", up.getHeader("Appkey"));
    }

    @Test
    public void checkUrlAndUnreachableServer() throws Exception {
        server.enqueue(new MockResponse().setBody("content"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        assertTrue(RdHttpClient.checkUrlByGetMethod(server.url("/a").toString()));
        // A 200 response counts as a reachable URL and a 404 as an unreachable one.
        assertFalse(RdHttpClient.checkUrlByGetMethod(server.url("/b").toString()));

        int closedPort;
        // The socket takes a free port and is closed at once, which leaves a port that nothing
        // listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A refused connection must make post return an empty string rather than throw.
        assertEquals("", RdHttpClient.post("http://127.0.0.1:" + closedPort + "/x", new NameValuePair("a", "1")));
    }
}
