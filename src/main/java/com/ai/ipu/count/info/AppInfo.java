/*
 * Reads the app's name, package and version from the Android PackageManager for the analytics
 * records, through one lazily created instance whose context comes from IpuCount.
 */
package com.ai.ipu.count.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ai.ipu.count.IpuCount;

/**
 * 应用包信息采集
 */
public class AppInfo {

    /**
     * 应用上下文
     */
    private Context context;


    private AppInfo() {
    }

    /**
     * The holder class delays creating the instance until the first getInstance call, and JVM
     * class initialization makes sure it is created once.
     */
    private static class InstanceHolder {
        private static AppInfo instance = new AppInfo();
    }

    public static AppInfo getInstance() {
        AppInfo instance = InstanceHolder.instance;
        // Every call resets the context to the one given to IpuCount.init, so a context set
        // through setContext lasts only until the next getInstance call.
        instance.context = IpuCount.getContext();
        return instance;
    }

    /**
     * 设置上下文
     * @param context
     */
    public static void setContext(Context context){
        AppInfo.getInstance().context = context;
    }

    /**
     * 获取应用名称
     * @return
     * @throws PackageManager.NameNotFoundException
     */
    public String getAppName() throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
        return pi.applicationInfo.loadLabel(context.getPackageManager()).toString();
    }

    /**
     * 获取包名
     * @return
     */
    public String getPackageName() {
        return context.getApplicationInfo().packageName;
    }

    /**
     * 获取当前应用包信息
     * @return
     */
    public String getAppInfo() throws PackageManager.NameNotFoundException {
        StringBuilder ai = new StringBuilder();
        // The result has the form 'name###package', which matches the field separator of the
        // report records.
        ai.append(getAppName()).append("###");
        ai.append(getPackageName());
        return  ai.toString();
    }

    /**
     * 获取应用版本号
     * @return
     */
    public String getAppVersion() {
        // Returned when the package lookup throws NameNotFoundException; the failure is logged
        // only when IpuCount logging is on.
        String versionName = "1.0";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            if (IpuCount.isLoggingEnable()) {
                Log.i(IpuCount.TAG, "No app version found");
            }
        }
        return versionName;
    }
}
