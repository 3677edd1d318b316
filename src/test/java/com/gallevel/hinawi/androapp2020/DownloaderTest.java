package com.gallevel.hinawi.androapp2020;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest extends CleanSandbox
{
    /**
     * Prefix of the downloader's action, extra and broadcast names as this test sends and expects
     * them.
     */
    static final String P = "com.example.androapp2020.";
    /**
     * Small body served for every path that is neither html nor /big; its length becomes the
     * Content-Length.
     */
    static final byte[] BODY = "RIFF\0\0\0\0WAVEfmt small audio".getBytes();
    /**
     * Single-use and static, so once counted down it stays open and any later /big request streams
     * straight through without pausing.
     */
    static final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every receiver added by listen(), kept so tearDown can unregister it from the shared
     * broadcast manager.
     */
    static final List<BroadcastReceiver> receivers = new ArrayList<>();
    HttpServer server;

    /** Serves BODY as audio/wav, *.html as text/html, and /big (3 MiB) pausing after 2 MiB until release. */
    static HttpServer serve() throws IOException
    {
        // Port 0 lets the system pick a free port, which url() reads back. A backlog of 0 means
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                String path = exchange.getRequestURI().getPath();
                boolean big = path.startsWith("/big");
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
                // The declared length is the Content-Length: 3 << 20 = 3,145,728 bytes for /big,
                // which the test expects back as TOTAL_BYTES.
                exchange.sendResponseHeaders(200, big ? 3 << 20 : BODY.length);
                OutputStream out = exchange.getResponseBody();
                // Sends 2 << 20 = 2,097,152 bytes first and flushes them, so the client can report
                // progress before the server pauses.
                out.write(big ? new byte[2 << 20] : BODY);
                out.flush();
                if (big)
                {
                    try
                    {
                        // Waits at most 10 s, so a test that never releases still finishes the
                        // body instead of hanging.
                        release.await(10, TimeUnit.SECONDS);
                    }
                    catch (InterruptedException e)
                    {
                    }
                    // The final 1 MiB makes 2 + 1 = 3 MiB, matching the declared length.
                    out.write(new byte[1 << 20]);
                }
                out.close();
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** Collects the local broadcasts of the given actions. */
    static List<Intent> listen(String... actions)
    {
        // Synchronized, so adds from the receiver and the test's reads and clear() do not
        // interleave.
        final List<Intent> got = Collections.synchronizedList(new ArrayList<Intent>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // An IntentFilter matches only when all of an intent's categories are in the filter, so
        // broadcasts carrying CATEGORY_DEFAULT would be dropped without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                got.add(intent);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        return got;
    }

    /** Runs the main looper until the condition holds (background work may still be running). */
    static void until(BooleanSupplier condition) throws InterruptedException
    {
        // At most 1000 rounds of 10 ms, about 10 s. Each round idles the main looper so queued
        // broadcasts reach the receivers.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold when the rounds run out.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Throws on an empty list, so every use assumes at least one broadcast has arrived.
     */
    static Intent last(List<Intent> got)
    {
        return got.get(got.size() - 1);
    }

    @After
    public void tearDown()
    {
        if (server != null) server.stop(0);
        for (BroadcastReceiver receiver : receivers)
        {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        }
        receivers.clear();
    }

    @Test
    public void downloaderRefusesBadRequestsReportsProgressAndCancels() throws Exception
    {
        server = serve();
        final String b = P + "FileDownloader.broadcast.";
        final List<Intent> got = listen(b + "PROGRESS", b + "DOWNLOADED", b + "ERROR", b + "CANCELLED");
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class).create();
        FileDownloader downloader = controller.get();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // The server sends html as "text/html; charset=utf-8"; the test expects the refusal to
        // name "text/html".
        ArrayList<String> refused = new ArrayList<>(Collections.singletonList("text/html"));

        // An html page is refused and leaves no file.
        File page = new File(dir, "page.wav");
        // Runs synchronously on the test thread; the idle that follows delivers the queued
        // broadcast.
        downloader.onHandleIntent(new Intent().putExtra(P + "extra.FROM_URI", url(server, "page.html"))
                .putExtra(P + "extra.TO_PATH", page.getPath())
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", refused));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(b + "ERROR", last(got).getAction());
        assertTrue(last(got).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(page.exists());

        // Without a target path there is nothing to download.
        downloader.onHandleIntent(new Intent().putExtra(P + "extra.FROM_URI", url(server, "a.wav")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(downloader.getString(R.string.error_invalid_parameters), last(got).getStringExtra(P + "extra.ERROR_MESSAGE"));

        // A 3 MiB download reports its first chunk, then a CANCEL for its uri stops it.
        String big = url(server, "big.wav");
        File file = new File(dir, "big.wav");
        // Cleared so that got.get(0) is the first broadcast of the big download.
        got.clear();
        // A CANCEL for another uri, queued first, is not handled as a download.
        controller.withIntent(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", url(server, "other.wav"))).startCommand(0, 1);
        controller.withIntent(new Intent().putExtra(P + "extra.FROM_URI", big).putExtra(P + "extra.TO_PATH", file.getPath())
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", refused)).startCommand(0, 2);
        // Blocks while the server holds back the last 1 MiB, so the first broadcast can only come
        // from the 2 MiB already sent.
        until(() -> !got.isEmpty());
        assertEquals(b + "PROGRESS", got.get(0).getAction());
        // 2 << 20 = 2,097,152, exactly the bytes sent before the pause.
        assertEquals(2 << 20, got.get(0).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(3 << 20, got.get(0).getLongExtra(P + "extra.TOTAL_BYTES", 0));
        // The cancel is queued before the release, so it is already pending when the remaining
        // bytes arrive.
        controller.withIntent(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", big)).startCommand(0, 3);
        release.countDown();
        until(() -> got.size() >= 2);
        assertEquals(b + "CANCELLED", got.get(1).getAction());
        assertEquals(big, got.get(1).getStringExtra(P + "extra.FROM_URI"));
        // Neither the target nor its ".part" companion may remain after a cancel.
        assertFalse(file.exists() || new File(file.getPath() + ".part").exists());
        controller.destroy();
    }
}
