/*
 * Reports uncaught exceptions as crash records, then passes each one on to the default handler
 * that was in place before init ran. The single instance is created lazily through the holder
 * class. init installs it as the JVM-wide default. uncaughtException builds the crash text with
 * IpuCountException, sends it through IpuCount, waits for pending sends, and only after that
 * delegates.
 */
package com.ai.ipu.count;

import android.content.Context;

import com.ai.ipu.count.util.IpuCountException;

/**
 * 全局异常处理器：未捕获的异常作为崩溃信息上报，再交给原来的处理器
 */
public class IpuCrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * 安装前的默认处理器
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private IpuCrashHandler() {
    }

    private static class InstanceHolder {
        private static IpuCrashHandler instance = new IpuCrashHandler();
    }

    public static IpuCrashHandler getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 保存当前的默认处理器，并把自己设为默认处理器
     *
     * @param context 应用上下文
     */
    public void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // 再次初始化时不把自己当作原处理器
        if (current != this) {
            defaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            IpuCount.sendCrash(new IpuCountException(ex).getTrackMessage());
            // 原处理器可能结束进程，先等崩溃信息发出或缓存
            IpuCount.awaitSends();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When no handler existed before init, the exception ends here after being reported.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
