/*
 * Checks that IpuCountDynaProxy wraps a class listed in the test's count-config.xml, so configured
 * methods run inside the monitor's callbacks while other methods and unlisted classes behave
 * normally. System.out is swapped for a buffer so the exact order of lines printed by SamplePlugin
 * and IpuPluginMonitor can be compared.
 */
package com.ai.ipu.count.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Monitoring through the test's assets/count-config.xml and the real IpuPluginMonitor.
 */
@RunWith(RobolectricTestRunner.class)
public class IpuCountDynaProxyTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private PrintStream systemOut;

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).get();
        systemOut = System.out;
        // Autoflush is on so every println reaches the buffer at once. System.out is process-wide,
        // so tearDown puts the original back.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void tearDown() {
        System.setOut(systemOut);
    }

    private SamplePlugin newPlugin() throws Exception {
        SamplePlugin plugin = IpuCountDynaProxy.newProxyInstance(activity, SamplePlugin.class,
                new Class<?>[]{String.class}, new Object[]{"sample"});
        // Clears anything printed while the proxy was built, so each assertion sees only the call
        // under test.
        out.reset();
        return plugin;
    }

    @Test
    public void configuredMethodRunsBetweenTheMonitorsAdvice() throws Exception {
        SamplePlugin plugin = newPlugin();

        assertEquals("sample:home", plugin.open("home"));
        assertEquals("IpuPluginMonitor.beforeAdvice()\nSamplePlugin.open()\n"
                + "IpuPluginMonitor.afterReturnAdvice()\nIpuPluginMonitor.afterAdvice()\n", out.toString());

        out.reset();
        // close is not configured, so it runs with no monitor lines around it.
        assertEquals("sample", plugin.close());
        assertEquals("SamplePlugin.close()\n", out.toString());
    }

    @Test
    public void configuredMethodThatThrowsRunsTheThrowAdvice() throws Exception {
        SamplePlugin plugin = newPlugin();
        try {
            plugin.fail();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("plugin failed", e.getMessage());
        }
        // When the method throws, the throw callback takes the place of the return callback, the
        // final callback still runs, and the caller receives the original exception.
        assertEquals("IpuPluginMonitor.beforeAdvice()\nSamplePlugin.fail()\n"
                + "IpuPluginMonitor.afterThrowAdvice()\nIpuPluginMonitor.afterAdvice()\n", out.toString());
    }

    @Test
    public void unconfiguredClassIsCreatedPlainly() throws Exception {
        StringBuilder plain = IpuCountDynaProxy.newProxyInstance(activity, StringBuilder.class,
                new Class<?>[]{String.class}, new Object[]{"text"});
        // An unlisted class comes back as a plain instance of itself, built from the given
        // constructor arguments, rather than as a subclass.
        assertSame(StringBuilder.class, plain.getClass());
        assertEquals("text", plain.toString());
    }
}
