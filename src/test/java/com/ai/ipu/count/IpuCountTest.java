/*
 * Exercises IpuCount's reporting under Robolectric, with a loopback UDP socket acting as the count
 * server. Each test binds a fresh socket on a free port and re-inits IpuCount toward it. The
 * helpers read one datagram and split it on '###', checking the type code and the package name.
 * Other tests switch the shadow ConnectivityManager's active network on and off to drive caching
 * into files under the app's files directory and the later flush. They also check crash reporting
 * through the default handler and what AppInfo reports.
 */
package com.ai.ipu.count;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ai.ipu.count.info.AppInfo;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reporting jobs, through IpuCount as an app calls it, with a UDP socket on this machine as the
 * count server.
 */
@RunWith(RobolectricTestRunner.class)
public class IpuCountTest {

    private Application app;

    private DatagramSocket server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 asks for any free port, and binding to loopback means the test needs no outside
        // network.
        server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // Five seconds bounds every receive, so a record that never arrives fails with
        // SocketTimeoutException instead of hanging the run.
        server.setSoTimeout(5000);
        IpuCount.init(app, "127.0.0.1", server.getLocalPort());
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String receive() throws Exception {
        // The buffer is larger than any UDP payload, so a record is never cut short.
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        server.receive(packet);
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    private String[] receiveFields(int type) throws Exception {
        // A limit of -1 keeps trailing empty fields, so positions counted from the end stay
        // correct when the last value is empty.
        String[] fields = receive().split("###", -1);
        // Field 0 is the record's type code and field 1 ends with the app's package name.
        assertEquals(String.valueOf(type), fields[0]);
        assertTrue(fields[1].endsWith(app.getPackageName()));
        return fields;
    }

    @Test
    public void eachSendDeliversOneRecordOfItsType() throws Exception {
        // The type codes checked below are 2 for device, 4 for plugin, 8 for data, 16 for page, 32
        // for crash and 64 for custom. The extra device text sits second to last and the crash
        // trace sits last.
        IpuCount.sendDevice("extra");
        String[] device = receiveFields(2);
        assertEquals("extra", device[device.length - 2]);

        IpuCount.sendPlugin(0L, "closed");
        assertEquals("closed", receiveFields(4)[3]);

        IpuCount.sendData(0L, 1000L, "route/data", "ok");
        String[] data = receiveFields(8);
        assertEquals("route/data", data[4]);
        assertEquals("ok", data[5]);

        IpuCount.sendPage(0L, "route/page", "shown");
        String[] page = receiveFields(16);
        assertEquals("route/page", page[3]);
        assertEquals("shown", page[4]);

        IpuCount.sendCrash("trace");
        String[] crash = receiveFields(32);
        assertEquals("trace", crash[crash.length - 1]);

        IpuCount.send("custom");
        assertEquals("custom", receiveFields(64)[3]);
    }

    @Test
    public void offlineSendIsCachedThenFlushedWhenOnline() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // A null active network means offline, so the page record is expected in the cache file
        // instead of on the socket.
        shadowOf(manager).setActiveNetworkInfo(null);

        IpuCount.sendPage(0L, "route/offline", "cached");
        File cache = new File(app.getFilesDir(), "IpuCount" + File.separator + "PAGE_COUNT_LOG");
        // Polls until the file has content, because the write may land after sendPage has
        // returned.
        String cached = waitForContent(cache, true);
        // A cached record is the sent text followed by the three-character terminator "~~~", such
        // as "16###...###cached~~~".
        assertTrue(cached.startsWith("16###"));
        assertTrue(cached.endsWith("cached~~~"));

        shadowOf(manager).setActiveNetworkInfo(online);
        // Once the network is back, a new send delivers its own record first. The cached record
        // follows without "~~~", and the cache file is then emptied.
        IpuCount.send("online");
        assertTrue(receive().startsWith("64###"));
        assertEquals(cached.substring(0, cached.length() - 3), receive());
        assertEquals("", waitForContent(cache, false));
    }

    @Test
    public void flushSendsEachCachedRecordOnceAndKeepsRecordsCachedDuringIt() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        IpuCount.send("first");
        File cache = new File(app.getFilesDir(), "IpuCount" + File.separator + "COUNT_LOG");
        String cached = waitForContent(cache, true);

        shadowOf(manager).setActiveNetworkInfo(online);
        IpuCount.send("second");
        IpuCount.send("third");
        // The order of the three datagrams is not fixed, so the test only requires the cached
        // record to be among them.
        assertTrue(Arrays.asList(receive(), receive(), receive()).contains(cached.substring(0, cached.length() - 3)));
        shadowOf(manager).setActiveNetworkInfo(null);
        IpuCount.send("later");
        // With the network off again, any datagram within 500 ms would mean a record went out
        // twice, so a timeout is the expected outcome.
        server.setSoTimeout(500);
        try {
            fail("sent again: " + receive());
        } catch (SocketTimeoutException expected) {
        }
        // The offline record is appended to the cache and ends with its terminator.
        assertTrue(waitForContent(cache, true).endsWith("later~~~"));
    }

    /**
     * Checks up to 100 times at 50 ms intervals, about five seconds. It returns the content once
     * it is non-empty (present true) or empty (present false), and a missing file counts as empty.
     */
    private static String waitForContent(File file, boolean present) throws Exception {
        for (int i = 0; i < 100; i++) {
            String content = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
            if (content.isEmpty() != present) {
                return content;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting on " + file);
    }

    @Test
    public void initWithoutContextThrows() {
        try {
            // A null context must be rejected with IllegalStateException.
            IpuCount.init(null, "127.0.0.1", 1);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void uncaughtExceptionIsReportedThenHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // This lambda plays the app's earlier default handler. Calling init again makes the crash
        // handler save it as the handler to pass exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.set(e));
        try {
            IpuCount.init(app, "127.0.0.1", server.getLocalPort());
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            thread.start();
            // The uncaught-exception handler runs on the failing thread before it ends, so when
            // join returns the report and the hand-on have both happened.
            thread.join(5000);

            String[] crash = receiveFields(32);
            assertTrue(crash[crash.length - 1].contains("java.lang.IllegalStateException: boom"));
            assertEquals("boom", handedOn.get().getMessage());
        } finally {
            // The default handler is JVM-wide, so it is restored to keep later tests unaffected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void appInfoDescribesTheAppUnderTest() throws Exception {
        // Edits Robolectric's stored package info so AppInfo reads a known version name and label.
        // The package name stays Robolectric's default.
        PackageInfo packageInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        packageInfo.versionName = "2.1";
        packageInfo.applicationInfo.nonLocalizedLabel = "Counter";
        AppInfo info = AppInfo.getInstance();
        assertEquals("org.robolectric.default", info.getPackageName());
        assertEquals("Counter", info.getAppName());
        assertEquals("2.1", info.getAppVersion());
    }
}
