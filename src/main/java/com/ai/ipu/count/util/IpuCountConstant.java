/*
 * Shared string constants for the line break and the charset name.
 */
package com.ai.ipu.count.util;

/**
 * 常量
 */
public class IpuCountConstant {

    /**
     * 换行符，一个字符
     */
    public static final String LINE_SEPARATOR = "\n";

    public static final String UTF_8 = "UTF-8";
}
