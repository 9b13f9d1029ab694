/*
 * Holds one monitored class from the configuration: its class name, its monitor class name and its
 * method names. The names are kept once each, in natural string order.
 */
package com.ai.ipu.count.proxy;

import java.util.Set;
import java.util.TreeSet;

/**
 * count-config.xml中一个被监控的类：类名、监控方面的类名和被监控的方法名
 */
public class Delegate {

    private String className;

    private String aspectName;

    /**
     * 排序保存，IpuCountDynaProxy用二分查找
     */
    private Set<String> methodNames = new TreeSet<String>();

    public Delegate(String className, String aspectName) {
        this.className = className;
        this.aspectName = aspectName;
    }

    public void addMethod(String methodName) {
        methodNames.add(methodName);
    }

    public String getClassName() {
        return className;
    }

    public String getAspectName() {
        return aspectName;
    }

    /**
     * @return 升序排列的方法名
     */
    public String[] getMethodNames() {
        // Builds a new array on each call. A method added twice appears only once.
        return methodNames.toArray(new String[0]);
    }
}
