/*
 * Checks the track text IpuCountException builds for a chained exception, and its code, which is
 * "-1" when built from a Throwable.
 */
package com.ai.ipu.count.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IpuCountExceptionTest {

    private static IllegalStateException inner() {
        return new IllegalStateException("inner");
    }

    @Test
    public void trackMessageShowsTheCauseWithoutItsSharedFrames() {
        IllegalStateException cause = inner();
        RuntimeException outer = new RuntimeException("outer", cause);

        IpuCountException exception = new IpuCountException(outer);
        String track = exception.getTrackMessage();

        assertEquals("-1", exception.getCode());
        // The text starts with a newline, then the outer exception's header and its first frame.
        assertTrue(track.startsWith("\njava.lang.RuntimeException: outer\n\tat "));
        // the cause keeps its own two frames (inner and this test), the rest are shared
        assertTrue(track.contains("\nCaused by: java.lang.IllegalStateException: inner\n\tat "));
        // Frames the cause shares with the outer trace fold into one line, so a cause with 30
        // frames keeps 2 and ends with "\t... 28 more".
        assertTrue(track.endsWith("\t... " + (cause.getStackTrace().length - 2) + " more\n"));
        assertEquals("9", new IpuCountException("failed", "9").getCode());
    }
}
