/*
 * Builds the text records that IpuCount sends, with one builder per report type, each joining its
 * fields with '###'. Every record starts with the numeric type code from ReportType and the log
 * key, followed by type-specific fields such as times formatted by IpuCount.formatTime. ReportType
 * also maps each type to the name of the sandbox file that holds its records while offline, and
 * lists the files currently in that folder so they can be replayed.
 */
package com.ai.ipu.count.info;

import android.content.pm.PackageManager;

import com.ai.ipu.basic.file.FileUtil;
import com.ai.ipu.count.IpuCount;
import com.ai.ipu.count.util.MobileFileUtil;

import java.io.File;
import java.io.IOException;

/**
 * 集中管理各类上报数据
 */
public class IpuCountReport {

    /**
     * The type codes are distinct powers of two, from device 2 up to custom 64, and the code is
     * the first field of each record; for example, a data record begins '8###'.
     */
    public static class ReportType {

        /**
         * 设备信息
         */
        public static final int device = 1 << 1;

        /***
         * 退出信息
         */
        public static final int plugin = 1 << 2;

        /**
         * 后台请求响应统计
         */
        public static final int data = 1 << 3;

        /**
         * 页面信息
         */
        public static final int page = 1 << 4;

        /**
         * 崩溃数据
         */
        public static final int crash = 1 << 5;

        /**
         * 自定义
         */
        public static final int custom = 1 << 6;

        /**
         * 获取所有上报文件
         * @return
         */
        public static String[] getLogFiles() throws IOException {
            // Lists every entry name in the sandbox IpuCount folder, which is the folder where
            // IpuCount writes its per-type cache files.
            String serviceLocCountDir = MobileFileUtil.getInstance().getDirectionInSandbox("IpuCount");
            File file = FileUtil.getFile(serviceLocCountDir);
            return file.list();
        }

        /**
         * 根据类型返回上报文件
         * @param type
         * @return
         */
        public static String getReportFileName(int type){
            String reportFileName = "COUNT_LOG";
            // Only exact codes match, so custom (64) and any other value, including combined bits
            // such as 6, fall through to the default COUNT_LOG.
            switch (type){
                case device:
                    reportFileName = "DEVICE_COUNT_LOG";
                    break;
                case plugin:
                    reportFileName = "PLUGIN_COUNT_LOG";
                    break;
                case data:
                    reportFileName = "DATA_COUNT_LOG";
                    break;
                case page:
                    reportFileName = "PAGE_COUNT_LOG";
                    break;
                case crash:
                    reportFileName = "CRASH_COUNT_LOG";
                    break;
                default :
                    break;

            }
            return reportFileName;
        }

    }


    /**
     * 唯一标识
     */
    private static String logKey = null;

    /**
     * 生成logKey
     * @return
     * @throws PackageManager.NameNotFoundException
     */
    public static String getLogKey() throws PackageManager.NameNotFoundException {
        // Built once and then cached for the life of the process; it joins UUID, app name and
        // package with no separator, and the app name lookup can throw NameNotFoundException,
        // which every builder passes on.
        if (logKey == null) {
            // uuid+appName+packageName
            String uuid = DeviceInfo.getInstance().getUUID();
            String packageName = AppInfo.getInstance().getPackageName();
            String appName = AppInfo.getInstance().getAppName();
            logKey = uuid + appName + packageName;
        }
        return logKey;
    }

    /**
     * 设备信息
     * @param content
     * @return
     * @throws PackageManager.NameNotFoundException
     */
    public static String getGeneralInfo(String content) throws PackageManager.NameNotFoundException {

        // 静态信息
        String staticInfo = getStaticInfo();
        StringBuilder reportInfo = new StringBuilder();
        // Example with content 'x': '2###key###static######x###', where the static part itself is
        // 'appName###package###deviceInfo'; with null content the record ends after the static
        // part and its '###'.
        reportInfo.append(ReportType.device).append("###");
        reportInfo.append(getLogKey()).append("###");
        reportInfo.append(staticInfo).append("###");
        if (null != content) {
            reportInfo.append("###").append(content).append("###");
        }
        return reportInfo.toString();
    }

    /**
     * 退出信息
     * @param visitEndTime
     * @param visitEndInfo
     * @return
     * @throws PackageManager.NameNotFoundException
     */
    public static String getPluginInfo(long visitEndTime, String visitEndInfo) throws PackageManager.NameNotFoundException {

        StringBuilder reportInfo = new StringBuilder();
        reportInfo.append(ReportType.plugin).append("###");
        reportInfo.append(getLogKey()).append("###");
        // formatTime turns the millisecond time into 12 digits in the pattern yyMMddHHmmss.
        reportInfo.append(IpuCount.formatTime(visitEndTime)).append("###");
        reportInfo.append(visitEndInfo);
        return reportInfo.toString();
    }

    /**
    * 后台数据请求相应信息
    * @param startTime
    * @param endTime
    * @param routePath
    * @param dataResponseResult
    * @return
    * @throws PackageManager.NameNotFoundException
    */
    public static String gettDataRequestInfo(long startTime, long endTime, String routePath, String dataResponseResult) throws PackageManager.NameNotFoundException {

        StringBuilder reportInfo = new StringBuilder();
        reportInfo.append(ReportType.data).append("###");
        reportInfo.append(getLogKey()).append("###");
        // Both times are cut to whole seconds, so a request that takes less than a second can show
        // the same start and end.
        reportInfo.append(IpuCount.formatTime(startTime)).append("###");
        reportInfo.append(IpuCount.formatTime(endTime)).append("###");
        reportInfo.append(routePath).append("###");
        reportInfo.append(dataResponseResult);
        return reportInfo.toString();
    }

    /**
     * 页面信息
     * @param startTime
     * @param routePath
     * @param pageVisitResult
     * @return
     * @throws PackageManager.NameNotFoundException
     */
    public static String getPageInfo(long startTime, String routePath,String pageVisitResult ) throws PackageManager.NameNotFoundException {

        StringBuilder reportInfo = new StringBuilder();
        reportInfo.append(ReportType.page).append("###");
        reportInfo.append(getLogKey()).append("###");
        reportInfo.append(IpuCount.formatTime(startTime)).append("###");
        reportInfo.append(routePath).append("###");
        reportInfo.append(pageVisitResult);
        return reportInfo.toString();
    }

    /**
     * 崩溃信息
     * @param crashInfo
     * @return
     * @throws PackageManager.NameNotFoundException
     */
    public static String getCrashInfo(String crashInfo) throws PackageManager.NameNotFoundException {
        StringBuilder reportInfo = new StringBuilder();
        reportInfo.append(ReportType.crash).append("###");
        reportInfo.append(getLogKey()).append("###");
        // Crash records carry the DeviceInfo crash data where other types carry a timestamp.
        reportInfo.append(DeviceInfo.getInstance().getCrashData()).append("###");
        reportInfo.append(crashInfo);
        return reportInfo.toString();
    }

    /**
     * 自定义信息
     * @param content
     * @return
     * @throws PackageManager.NameNotFoundException
     */
    public static String getCustomInfo(String content) throws PackageManager.NameNotFoundException {

        StringBuilder reportInfo = new StringBuilder();
        reportInfo.append(ReportType.custom).append("###");
        reportInfo.append(getLogKey()).append("###");
        // Custom records are stamped with the time the record is built, not with a time the caller
        // supplies.
        reportInfo.append(IpuCount.formatTime(IpuCount.currentTime())).append("###");
        reportInfo.append(content);
        return reportInfo.toString();
    }

    /**
     * 获取静态信息
     * @return
     * @throws PackageManager.NameNotFoundException
     */
    public static String getStaticInfo() throws PackageManager.NameNotFoundException {

        // Device info is gathered first but written last, after AppInfo's 'name###package', giving
        // 'appName###package###deviceInfo'.
        String deviceInfo = DeviceInfo.getInstance().getDeviceInfo();
        String appInfo = AppInfo.getInstance().getAppInfo();
        StringBuilder staticInfo = new StringBuilder();
        staticInfo.append(appInfo).append("###");
        staticInfo.append(deviceInfo);
        return staticInfo.toString();
    }
}
