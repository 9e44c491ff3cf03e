/*
 * Drives DownLoadUtils against a loopback MockWebServer and checks, through a recording
 * IDownListener, the order of progress, finish, cancel and failure callbacks. Each test queues
 * canned responses and starts one or two downloads, then waits on a condition over the shared
 * events list or finishedPath. The cases cover a full file, a cancel that hits one task while
 * another runs, a body cut mid-stream that must be fetched again, and a 404 compared with having
 * no active network.
 */
package com.alvaza.base.downfile.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.alvaza.MainLooper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DownLoadUtilsTest {
    private final MockWebServer server = new MockWebServer();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every callback appends a line tagged with its task id, so a test can assert both which
     * events happened and which came last.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Set only by Finished and used as the completion signal; it stays null when a download is
     * cancelled or fails.
     */
    private String finishedPath;

    private final IDownListener listener = new IDownListener() {
        @Override
        public void Finished(long taskId, String path) {
            events.add("finished " + taskId);
            finishedPath = path;
        }

        @Override
        public void onProgress(long taskId, int progress) {
            events.add("progress");
        }

        @Override
        public void Canceled(long taskId) {
            events.add("canceled " + taskId);
        }

        @Override
        public void onFailed(long taskId, int errorCode) {
            events.add("failed " + taskId + " " + errorCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Binding to loopback on port 0 lets the system pick a free port, and server.url() then
        // builds URLs for it.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static byte[] payload() {
        // 64 KB is enough for several progress reports and, when throttled, for a cancel to land
        // mid-body.
        byte[] bytes = new byte[64 * 1024];
        for (int i = 0; i < bytes.length; i++) {
            // A varying byte pattern rather than zeros, so a truncated, shifted or restarted copy
            // fails assertArrayEquals.
            bytes[i] = (byte) (i * 31);
        }
        return bytes;
    }

    @Test
    public void downloadReportsProgressThenTheFile() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(payload())));
        // Progress waits 600 ms after the clock's zero; Robolectric's clock starts near it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        new DownLoadUtils(context, 5, server.url("/f.bin").toString(), "f.bin").DownFile(listener);

        assertTrue(MainLooper.waitFor(() -> finishedPath != null));
        // Progress must come before the finish: the first event is progress and the last is the
        // finish for task 5.
        assertEquals("progress", events.get(0));
        assertEquals("finished 5", events.get(events.size() - 1));
        assertArrayEquals(payload(), Files.readAllBytes(new File(finishedPath).toPath()));
    }

    @Test
    public void setCancelStopsTheDownload() throws Exception {
        // 1024 bytes every 50 ms spreads 64 KB over about 3.2 s, which gives setCancel time to act
        // before the body ends.
        server.enqueue(new MockResponse().setBody(new Buffer().write(payload()))
                .throttleBody(1024, 50, TimeUnit.MILLISECONDS));
        DownLoadUtils download = new DownLoadUtils(context, 6, server.url("/slow.bin").toString(), "slow.bin");

        download.DownFile(listener);
        // Waiting until the server has received the request makes sure the transfer has begun
        // before cancelling.
        server.takeRequest(10, TimeUnit.SECONDS);
        download.setCancel();

        assertTrue(MainLooper.waitFor(() -> events.contains("canceled 6")));
        assertNull(finishedPath);
    }

    @Test
    public void cancellingOneDownloadLeavesTheOtherRunning() throws Exception {
        // 8 KB every 100 ms splits each body into eight chunks, about 0.8 s, so both are in flight
        // when the first is cancelled.
        server.enqueue(new MockResponse().setBody(new Buffer().write(payload()))
                .throttleBody(8 * 1024, 100, TimeUnit.MILLISECONDS));
        server.enqueue(new MockResponse().setBody(new Buffer().write(payload()))
                .throttleBody(8 * 1024, 100, TimeUnit.MILLISECONDS));
        DownLoadUtils first = new DownLoadUtils(context, 9, server.url("/a.bin").toString(), "a.bin");
        DownLoadUtils second = new DownLoadUtils(context, 10, server.url("/b.bin").toString(), "b.bin");

        first.DownFile(listener);
        second.DownFile(listener);
        server.takeRequest(10, TimeUnit.SECONDS);
        server.takeRequest(10, TimeUnit.SECONDS);
        first.setCancel();

        // Waits for the first cancel plus some outcome for the second, then requires that outcome
        // to be a finish for task 10.
        assertTrue(MainLooper.waitFor(() -> events.contains("canceled 9")
                && (finishedPath != null || events.contains("canceled 10"))));
        assertEquals("finished 10", events.get(events.size() - 1));
    }

    @Test
    public void bodyCutOffMidwayIsFetchedAgain() throws Exception {
        // The server drops the connection partway through the chunked body; the second, complete
        // response serves the retry.
        server.enqueue(new MockResponse().setChunkedBody(new Buffer().write(payload()), 4096)
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        server.enqueue(new MockResponse().setBody(new Buffer().write(payload())));

        new DownLoadUtils(context, 11, server.url("/cut.bin").toString(), "cut.bin").DownFile(listener);

        assertTrue(MainLooper.waitFor(() -> finishedPath != null));
        // Exactly two requests, one cut off and one retry, and the saved file must match the full
        // payload.
        assertEquals(2, server.getRequestCount());
        assertArrayEquals(payload(), Files.readAllBytes(new File(finishedPath).toPath()));
    }

    @Test
    public void notFoundEndsWithoutRetryAndOfflineFails() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        new DownLoadUtils(context, 7, server.url("/missing").toString(), "m.bin").DownFile(listener);
        // A 404 is reported as a cancel for task 7, and a request count of one shows there was no
        // retry.
        assertTrue(MainLooper.waitFor(() -> events.contains("canceled 7")));
        assertEquals(1, server.getRequestCount());

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next download must report RESULT_NET_UNCONNECTED through
        // onFailed and never finish.
        shadowOf(cm).setActiveNetworkInfo(null);
        server.enqueue(new MockResponse().setResponseCode(404));
        new DownLoadUtils(context, 8, server.url("/missing").toString(), "m.bin").DownFile(listener);
        assertTrue(MainLooper.waitFor(() -> events.contains("failed 8 " + DownLoadUtils.RESULT_NET_UNCONNECTED)));
        assertFalse(events.contains("finished 8"));
    }
}
