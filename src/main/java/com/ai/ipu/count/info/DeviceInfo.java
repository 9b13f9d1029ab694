/*
 * Collects device facts for count records: network state, a per-install identifier, and
 * '###'-joined device and crash descriptions. getInstance copies IpuCount.getContext() into the
 * shared instance on every call, so IpuCount must already hold a context before the network or
 * identifier methods run. The identifier is kept in the app's private SharedPreferences file named
 * "IpuCount".
 */
package com.ai.ipu.count.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.ai.ipu.count.IpuCount;

import java.util.UUID;

/**
 * 设备信息采集
 */
public class DeviceInfo {

    private static final String PREFERENCES_NAME = "IpuCount";

    private static final String KEY_UUID = "uuid";

    /**
     * 应用上下文
     */
    private Context context;

    private DeviceInfo() {
    }

    private static class InstanceHolder {
        private static DeviceInfo instance = new DeviceInfo();
    }

    public static DeviceInfo getInstance() {
        DeviceInfo instance = InstanceHolder.instance;
        // This runs on every call, so the context follows whatever IpuCount holds now rather than
        // the value from the first call.
        instance.context = IpuCount.getContext();
        return instance;
    }

    /**
     * 是否有网络连接
     * @return
     */
    public boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // A null active network counts as offline, and so does a network that exists but is not
        // yet connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * 设备唯一标识，首次生成后保存在SharedPreferences中
     * @return
     */
    public synchronized String getUUID() {
        // The method is synchronized, so two first calls can't each generate and store a different
        // identifier; commit writes the value before it is returned.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String uuid = preferences.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_UUID, uuid).commit();
        }
        return uuid;
    }

    /**
     * 设备信息：厂商###型号###系统版本
     * @return
     */
    public String getDeviceInfo() {
        StringBuilder di = new StringBuilder();
        di.append(Build.MANUFACTURER).append("###");
        di.append(Build.MODEL).append("###");
        di.append(Build.VERSION.RELEASE);
        return di.toString();
    }

    /**
     * 崩溃数据：崩溃时间###应用版本号
     * @return
     */
    public String getCrashData() {
        StringBuilder cd = new StringBuilder();
        // For example, a formatted crash time followed by "###2.1" when AppInfo reports version
        // 2.1.
        cd.append(IpuCount.formatTime(IpuCount.currentTime())).append("###");
        cd.append(AppInfo.getInstance().getAppVersion());
        return cd.toString();
    }
}
