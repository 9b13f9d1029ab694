/*
 * Resolves paths under the app's private files directory. IpuCount must already hold a context,
 * because each call reads it.
 */
package com.ai.ipu.count.util;

import com.ai.ipu.count.IpuCount;

import java.io.File;

/**
 * 应用沙箱目录下的文件路径
 */
public class MobileFileUtil {

    private MobileFileUtil() {
    }

    private static class InstanceHolder {
        private static MobileFileUtil instance = new MobileFileUtil();
    }

    public static MobileFileUtil getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 获取沙箱目录下的路径
     * @param name 相对于应用files目录的路径
     * @return
     */
    public String getDirectionInSandbox(String name) {
        // The name is appended without checks, so "IpuCount/COUNT_LOG" becomes the files directory
        // path, a separator, then "IpuCount/COUNT_LOG".
        return IpuCount.getContext().getFilesDir().getAbsolutePath() + File.separator + name;
    }
}
