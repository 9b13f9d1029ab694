/*
 * Collects analytics records and delivers them over UDP to the host and port given to init, and
 * writes them to per-type files under an IpuCount folder in the app sandbox when the device is
 * offline. Each typed sender builds a '###'-joined record through IpuCountReport and hands it to
 * one single-thread executor, so records are sent or cached in the order they were submitted.
 * After each successful send, and once at init when online, every cached file is read and emptied
 * under the class lock, and its records are replayed on a second single-thread executor. init must
 * run first, because the context, host and port are static fields that every later call reads.
 */
package com.ai.ipu.count;

import android.app.Application;
import android.content.pm.PackageManager;

import com.ai.ipu.basic.file.FileUtil;
import com.ai.ipu.basic.net.udp.UdpUtil;
import com.ai.ipu.count.info.DeviceInfo;
import com.ai.ipu.count.info.IpuCountReport;
import com.ai.ipu.count.util.IpuCountConstant;
import com.ai.ipu.count.util.MobileFileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IpuCount {

    /**
     * Read through isLoggingEnable, for example by AppInfo before it logs; as an unset static
     * boolean it starts false.
     */
    private static boolean loggingEnable;
    public static String TAG = "IpuCount";


    /**
     * 应用上下文
     */
    private static Application context;

    /**
     * count采用udp形式将埋点数据发给服务器，host是服务器域名或ip地址
     */
    private static String host;

    /**
     * count服务端端口号
     */
    private static int port;

    /**
     * 用来控制埋点数据发送的单线程数
     */
    private static ExecutorService countThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * 用来控制埋点本地缓存中的日志发送服务端的单线程数
     */
    private static ExecutorService countFileThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * 数据上报的初始化方法
     *
     * @param context 应用上下文
     * @param host    主机地址
     * @param port    端口号
     */
    public static void init(Application context, String host, int port) {
        // host and port are stored before the context check, so they stay set even when checkState
        // throws for a null context.
        IpuCount.context = context;
        IpuCount.host = host;
        IpuCount.port = port;
        checkState();
        // 设置捕获全局异常的处理器
        IpuCrashHandler.getInstance().init(context);
        // Replays records cached while offline in an earlier run; the files are read on this
        // thread, and any exception is printed and swallowed so init still returns normally.
        try {
            if (DeviceInfo.getInstance().isNetworkConnected()) {
                sendAllCaches(getHost(), getPort());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the context is checked; a null host or a zero port passes.
     */
    private static void checkState() {
        if (IpuCount.context == null) {
            throw new IllegalStateException("context has not been set");
        }
    }

    /**
     * 用户自定义的扩展字段，是一个字符串，自行约定字段的含义，比如用json格式或string格式
     *
     * @param content 要统计的内容
     */
    public static void sendDevice(String content) throws PackageManager.NameNotFoundException {
        // Device records are cached as DEVICE_COUNT_LOG while offline; a null content leaves the
        // extra field off the record.
        send(IpuCountReport.getGeneralInfo(content), IpuCountReport.ReportType.getReportFileName(IpuCountReport.ReportType.device));
    }

    /**
     * 强行退出事件
     *
     * @param visitEndTime 访问退出时间
     * @param visitEndInfo 访问退出信息
     */
    public static void sendPlugin(long visitEndTime, String visitEndInfo) throws PackageManager.NameNotFoundException {
        send(IpuCountReport.getPluginInfo(visitEndTime, visitEndInfo), IpuCountReport.ReportType.getReportFileName(IpuCountReport.ReportType.plugin));
    }

    /**
     * 信息上报
     *
     * @param routePath          路由地址
     * @param startTime          开始时间
     * @param endTime            结束时间
     * @param dataResponseResult 数据请求响应结果
     */
    public static void sendData(long startTime, long endTime, String routePath, String dataResponseResult) throws PackageManager.NameNotFoundException {
        send(IpuCountReport.gettDataRequestInfo(startTime, endTime, routePath, dataResponseResult), IpuCountReport.ReportType.getReportFileName(IpuCountReport.ReportType.data));
    }

    /**
     * A page visit record holds the type, log key, formatted start time, route and result, and is
     * cached as PAGE_COUNT_LOG while offline.
     */
    public static void sendPage(long startTime, String routePath, String pageVisitResult) throws PackageManager.NameNotFoundException {
        send(IpuCountReport.getPageInfo(startTime, routePath, pageVisitResult), IpuCountReport.ReportType.getReportFileName(IpuCountReport.ReportType.page));
    }

    /**
     * 错误信息上报
     *
     * @param exception 异常信息
     */
    public static void sendCrash(String exception) throws PackageManager.NameNotFoundException {
        send(IpuCountReport.getCrashInfo(exception), IpuCountReport.ReportType.getReportFileName(IpuCountReport.ReportType.crash));
    }

    /**
     * 用户自定义上报
     */
    public static void send(String content) throws PackageManager.NameNotFoundException {
        // Custom records have no case in getReportFileName, so they are cached as COUNT_LOG; host
        // and port are read straight from the fields, which are null and 0 if init never ran.
        send(host, port, IpuCountReport.getCustomInfo(content), IpuCountReport.ReportType.getReportFileName(IpuCountReport.ReportType.custom));
    }

    private static void send(String content, String reportType) {
        send(host, port, content, reportType);
    }

    /**
     * 通过udp的方式将埋点信息发送至服务器，无网络时缓存到本地文件
     *
     * @param content 发送内容
     * @param port    端口号
     * @param host    主机地址
     */
    public static void send(final String host, final int port, final String content, final String reportFileName) {
        // The network check and the send or file write both run on the single send thread, so they
        // see the network state at run time, not at submission; an exception is printed and the
        // run ends.
        countThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean hasNetwork = DeviceInfo.getInstance().isNetworkConnected();
                    if (hasNetwork) {
                        UdpUtil.send(host, port, content);
                        // 如果有网络，发送后再将本地缓存于文件的数据发送服务器，成功后清除
                        sendAllCaches(host, port);
                    } else {
                        // 如果无网络，将埋点信息缓存于沙箱目录下指定文件
                        String countFilePath = MobileFileUtil.getInstance().getDirectionInSandbox("IpuCount" + File.separator + reportFileName);
                        File countFile = FileUtil.getFile(countFilePath);
                        // 以~~~作为报文之间的分隔符
                        synchronized (IpuCount.class) {
                            // Appends take the class lock, which sendFromCountFile also holds
                            // while it reads and truncates, so a record written here can't fall
                            // between that read and the truncate and be erased. Example: offline
                            // records A and then B leave the file holding 'A~~~B~~~'.
                            FileUtil.writeFile(content + "~~~", countFile.getCanonicalPath(), true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 等待此前提交的埋点发送（或缓存）完成
     */
    static void awaitSends() throws Exception {
        // Each executor runs one task at a time in queue order, so a no-op completes only after
        // every task submitted before it.
        Runnable none = new Runnable() {
            @Override
            public void run() {
            }
        };
        // The send queue is drained first because its tasks can queue replays on the file
        // executor; waiting in the other order could return before those replays ran.
        countThreadExecutor.submit(none).get();
        // 从本地缓存取出的报文在补发线程中发送，一并等待
        countFileThreadExecutor.submit(none).get();
    }

    /**
     * 发送保存在本地的所有文件中的报文内容
     *
     * @param port 端口号
     * @param host 主机地址
     */
    private static void sendAllCaches(String host, int port) throws Exception {
        // Every file in the sandbox IpuCount folder is replayed, whatever its name, not only the
        // names getReportFileName yields.
        String[] reportFileNames = IpuCountReport.ReportType.getLogFiles();
        for (String reportFileName : reportFileNames) {
            sendFromCountFile(host, port, reportFileName);
        }
    }

    /**
     * 发送保存在本地的文件中的报文内容
     *
     * @param port 端口号
     * @param host 主机地址
     */
    private static synchronized void sendFromCountFile(final String host, final int port, String reportFileName) throws Exception {
        // The whole file is read and emptied on the caller's thread, under the lock that appends
        // take; only the sending moves to the replay thread.
        BufferedReader buffIn = null;
        try {
            // 获取本地缓存文件的路径
            String countFilePath = MobileFileUtil.getInstance().getDirectionInSandbox("IpuCount" + File.separator + reportFileName);
            File countFile = FileUtil.getFile(countFilePath);
            // readLine strips line breaks, and they are put back as
            // IpuCountConstant.LINE_SEPARATOR, so records that contain line breaks keep them in
            // that separator's form.
            buffIn = new BufferedReader(new FileReader(countFile));
            String tmp;
            StringBuilder buff = new StringBuilder();
            while ((tmp = buffIn.readLine()) != null) {
                buff.append(tmp).append(IpuCountConstant.LINE_SEPARATOR);
            }
            if (buff.length() > 0) {
                // Drops the final character, which is the tail of the separator appended after the
                // last line.
                buff.setLength(buff.length() - 1);
            }
            // An empty file returns without truncating or queuing anything.
            if ("".equals(buff.toString())) {
                return;
            }
            // The file is emptied before the replay is queued, so a later call for the same file
            // finds nothing to resend, and records cached offline after this point start a fresh
            // file.
            FileUtil.writeFile("", countFile.getCanonicalPath());
            countFileThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // split drops trailing empty strings, so 'A~~~B~~~' yields only A and B, and
                    // the separator itself is never sent.
                    String[] contents = buff.toString().split("~~~");
                    try {
                        for (String content : contents) {
                            UdpUtil.send(host, port, content);
                            // 每次发送报文后延时20毫秒
                            Thread.sleep(20);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If any send fails, all the records read go back to the file, so those
                        // already sent go out again next time.
                        try {
                            synchronized (IpuCount.class) {
                                // The records are appended rather than written over the file, so
                                // records cached offline after the truncate are kept; the write
                                // takes the same class lock as the other writes.
                                FileUtil.writeFile(buff.toString(), countFile.getCanonicalPath(), true);
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            });
        } finally {
            if (buffIn != null)
                buffIn.close();
        }
    }

    public static Application getContext() {
        return context;
    }

    public static String getHost() {
        return host;
    }

    public static int getPort() {
        return port;
    }

    /**
     * 开启日志(默认false)
     */
    public static void setLoggingEnable(boolean enable) {
        loggingEnable = enable;
    }

    /**
     * 是否开启日志(默认false)
     */
    public static boolean isLoggingEnable() {
        return loggingEnable;
    }

    /**
     * 获取当前时间戳，秒级
     */
    public static int currentTimestamp() {
        // Integer division truncates toward zero; for example, 1,234,567 ms gives 1,234 seconds.
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * 获取当前时间，毫秒级
     */
    public static long currentTime() {
        return System.currentTimeMillis();
    }


    public static String formatTime(long time) {
        // A new formatter is made on each call, so concurrent callers never share a
        // SimpleDateFormat, whose instances are not thread-safe; the output is 12 digits, from the
        // two-digit year to the seconds, in the default time zone.
        DateFormat format = new SimpleDateFormat("yyMMddHHmmss");
        return format.format(new Date(time));
    }

}
