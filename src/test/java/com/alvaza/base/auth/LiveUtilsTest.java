/*
 * Runs LiveUtils and AlvaZaAuth against a LiveService started for each test. setUp points the
 * JVM's https proxy properties at the service's port and then calls LiveUtils.initApp; tearDown
 * clears the properties before stopping the service. Answers arrive through JsonAnswer handlers
 * that data reads once MainLooper.waitFor sees them. The lifecycle test chains its calls, since
 * each needs the liveid or upload url returned by the one before.
 */
package com.alvaza.base.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alvaza.MainLooper;
import com.alvaza.base.net.JsonHttpResHandler;
import com.alvaza.shadows.LiveService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/**
 * LiveUtils keeps its fixed https://live.example addresses; the test run sends https through the
 * LiveService stand-in on 127.0.0.1 (a tunnel proxy) and trusts its certificate (surefire argLine).
 */
@RunWith(RobolectricTestRunner.class)
public class LiveUtilsTest {
    private final LiveService service = new LiveService();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // start returns the port the service listens on, and that port becomes https.proxyPort.
        int port = service.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(port));
        LiveUtils.initApp(context, "key1", "secret1");
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the properties before stop keeps later tests in the same JVM from sending https
        // through a closed port.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        service.stop();
    }

    /**
     * Waits for an answer, requires code 200 and returns its data object, or null when the answer
     * has no data object.
     */
    private static JSONObject data(JsonAnswer answer) throws Exception {
        assertTrue(MainLooper.waitFor(() -> answer.get() != null));
        JSONObject json = (JSONObject) answer.get();
        assertEquals(200, json.getInt("code"));
        return json.optJSONObject("data");
    }

    private static class JsonAnswer extends JsonHttpResHandler {
        /**
         * An AtomicReference, since onSuccess may run on a thread other than the one polling get.
         */
        private final AtomicReference<Object> value = new AtomicReference<>();

        @Override
        public void onSuccess(int statusCode, Object response) {
            value.set(response);
        }

        Object get() {
            return value.get();
        }
    }

    @Test
    public void liveLifecycleAgainstTheService() throws Exception {
        JsonAnswer user = new JsonAnswer();
        LiveUtils.getUserinfo(user, "u1");
        String liveid = data(user).getString("liveid");

        JsonAnswer path = new JsonAnswer();
        LiveUtils.getuploadpath(path, liveid);
        String url = data(path).getString("url");
        // The blocking overload returns the JSON as a string, and it must yield the same url as
        // the handler version.
        assertEquals(url, new JSONObject(LiveUtils.getuploadpath(liveid)).getJSONObject("data").getString("url"));

        File file = File.createTempFile("clip", ".ts");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 1234 zero bytes are written; the service records the upload size, checked through
            // getinfo below.
            out.write(new byte[1234]);
        }
        LiveUtils.postFile(url, file.getAbsolutePath(), liveid);

        JsonAnswer info = new JsonAnswer();
        LiveUtils.getinfo(info, liveid);
        JSONObject live = data(info);
        assertEquals("u1", live.getString("uid"));
        assertEquals(1234, live.getJSONArray("uploads").getJSONObject(0).getInt("size"));

        LiveUtils.setLiveEnd(liveid);
        // setLiveEnd takes no handler, so the test polls the service's stored record until its
        // status reaches 4.
        assertTrue(MainLooper.waitFor(() -> service.live(liveid).optInt("status") == 4));
        JsonAnswer users = new JsonAnswer();
        LiveUtils.getliveuser(users);
        assertTrue(MainLooper.waitFor(() -> users.get() != null));
        // Once the live has ended, the live user list comes back empty.
        assertEquals(0, ((JSONObject) users.get()).getJSONArray("data").length());
    }

    @Test
    public void rtmpAddressStaysRefusedAndEndsTheLastLive() throws Exception {
        JsonAnswer user = new JsonAnswer();
        LiveUtils.getUserinfo(user, "u2");
        String liveid = data(user).getString("liveid");
        AlvaZaAuth.init(context, "key1", "secret1");
        // commit writes synchronously, so lastLiveId is in place before getUidRtmp runs.
        context.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("lastLiveId", liveid).commit();

        AlvaZaAuth.getUidRtmp("u2");
        // Runs main-looper work due within 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        assertTrue(MainLooper.waitFor(() -> service.live(liveid).optInt("status") == 4));
        // The last live id is reset to an empty string, and live stays not activated.
        assertEquals("", context.getSharedPreferences("data", Context.MODE_PRIVATE).getString("lastLiveId", null));
        assertEquals(AlvaZaAuth.AUTH_NONACTIVATED, AlvaZaAuth.enableLiveBase());
    }
}
