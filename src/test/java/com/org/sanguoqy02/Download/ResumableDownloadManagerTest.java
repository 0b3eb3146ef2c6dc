/*
 * Robolectric tests that drive the download manager against a local HTTP server serving 300000
 * seeded random bytes. The test class is itself the listener and records each callback as a string
 * in mEvents. waitFor polls that list while running the main looper, so callbacks posted to the
 * main thread arrive. The server sends the first half of the requested range and then blocks on
 * mGate before sending the rest, which lets tests pause or delete a transfer partway through.
 */
package com.org.sanguoqy02.Download;

import static com.org.sanguoqy02.Download.ResumableDownloadManager.*;
import static org.junit.Assert.*;

import com.org.sanguoqy02.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ResumableDownloadManagerTest extends DownloadEventListener {
    private final byte[] mData = new byte[300000];
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    private volatile String mRange;
    /**
     * With a count of zero, await returns at once; tests that need the server to stall replace it
     * with a latch of count one.
     */
    private CountDownLatch mGate = new CountDownLatch(0);
    private HttpServer mServer;
    private String mUrl;
    private ResumableDownloadManager mManager;
    private Path mFile;

    public void onStart(String url) { mEvents.add("start"); }
    public void onProgressUpdate(String url, int progress) { mEvents.add("progress " + progress); }
    public void onPause(String url) { mEvents.add("pause"); }
    public void onFinish(String url, String localPath) { mEvents.add("finish " + localPath); }
    public void onError(String url, int errorCode) { mEvents.add("error " + errorCode); }

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(mData);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // the second half waits for mGate
        mServer.createContext("/app.apk", exchange -> {
            mRange = exchange.getRequestHeaders().getFirst("Range");
            // Stripping the non-digits turns "bytes=150000-" into 150000.
            int from = mRange == null ? 0 : Integer.parseInt(mRange.replaceAll("\\D", ""));
            // The ignoredRange test relies on this: its file is one byte longer than the data, so
            // the client asks from 300001 and gets a full 200 reply.
            from = from > mData.length ? 0 : from; // ignores a range past the end
            // From 0 the split falls at 150000; from 150000 it falls at 225000.
            int half = (from + mData.length) / 2;
            // The declared length is the number of bytes remaining from the start point.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, mData.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(mData, from, half - from);
                out.flush();
                mGate.await();
                out.write(mData, half, mData.length - half);
            } catch (Exception e) {
                // the client stopped reading
            }
        });
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/app.apk";
        // The activity is built before the manager is fetched, so mActivity is already set.
        Robolectric.buildActivity(MainActivity.class).setup();
        mManager = ResumableDownloadManager.getInstance();
        mFile = Paths.get(mManager.getDownloadDir(), "app.apk");
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private void waitFor(String event) throws InterruptedException {
        // The check runs against the list's string form, giving up after 1000 rounds of 10 ms,
        // about ten seconds.
        for (int i = 0; !mEvents.toString().contains(event); i++) {
            assertTrue(i < 1000);
            Thread.sleep(10);
            // Runs queued main-thread work such as progress and post-execute callbacks.
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void download() throws Exception {
        assertTrue(mManager.launchNewDownloadTask(mUrl, this));
        // A second launch for a URL that is still active must be refused.
        assertFalse(mManager.launchNewDownloadTask(mUrl, this));
        waitFor("finish");
        // The events must begin with start and end with 100 percent, followed by finish with the
        // local path.
        assertTrue(mEvents.toString().startsWith("[start") && mEvents.toString().endsWith("progress 100, finish " + mManager.getDownloadDir() + "/app.apk]"));
        assertArrayEquals(mData, Files.readAllBytes(mFile));
    }

    @Test
    public void pauseThenResume() throws Exception {
        // The server stalls after the first half, which leaves time to pause mid-transfer.
        mGate = new CountDownLatch(1);
        mManager.launchNewDownloadTask(mUrl, this);
        waitFor("progress");
        assertTrue(mManager.pauseDownloadTask(mUrl));
        // Opening the gate lets the blocked read return, and the loop then sees the stop flag.
        mGate.countDown();
        waitFor("pause");
        long partial = Files.size(mFile);
        assertTrue(partial > 0 && partial < mData.length);
        assertTrue(mManager.resumeDownloadTask(mUrl, this));
        waitFor("finish");
        // The resumed request must start at exactly the partial file's length.
        assertEquals("bytes=" + partial + "-", mRange);
        assertArrayEquals(mData, Files.readAllBytes(mFile));
    }

    @Test
    public void errorEndsTheTask() throws Exception {
        String url = mUrl.replace("app", "missing");
        mManager.launchNewDownloadTask(url, this);
        waitFor("error");
        // With the server gone, the next attempt fails with I/O error -1; the fact that the
        // relaunch is accepted shows the failed task was removed.
        mServer.stop(0);
        assertTrue(mManager.launchNewDownloadTask(url, this));
        waitFor("error -1");
        assertEquals("[start, error 404, start, error -1]", mEvents.toString());
    }

    @Test
    public void deleteStopsTheRunningTask() throws Exception {
        mGate = new CountDownLatch(1);
        InputStream busy = new URL(mUrl).openStream(); // holds the server's one thread
        // The task's request queues behind the busy one, so the delete happens before any byte
        // arrives.
        mManager.launchNewDownloadTask(mUrl, this);
        waitFor("start");
        assertTrue(mManager.deleteDownloadTask(mUrl));
        busy.close();
        mGate.countDown();
        waitFor("pause");
        assertFalse(Files.exists(mFile));
    }

    @Test
    public void deleteExistApkKeepsSubfolders() throws Exception {
        Path dir = Files.createDirectories(mFile.resolveSibling("sub")).getParent();
        Files.write(mFile, mData);
        // Only the files are removed, so the subfolder is still listed.
        mManager.DeleteExistApk();
        assertArrayEquals(new String[] {"sub"}, dir.toFile().list());
    }

    @Test
    public void ignoredRangeRewritesFromByteZero() throws Exception {
        // Because the file is longer than the data, the ranged request is answered with 200, and
        // the offset reset plus the truncation drop the extra byte.
        Files.write(mFile, new byte[mData.length + 1]);
        mManager.launchNewDownloadTask(mUrl, this);
        waitFor("finish");
        assertArrayEquals(mData, Files.readAllBytes(mFile));
    }
}
