/*
 * Plugin-monitoring aspect whose advice hooks, invoked by name by IpuCountDynaProxy around
 * configured methods, each print only their own name to standard output.
 */
package com.ai.ipu.count.monitor.impl;

import android.app.Activity;

import com.ai.ipu.count.monitor.AbstractIpuCountMonitor;

import java.lang.reflect.Method;

/**
 * 插件监控方面的实现
 * <p>
 */
public class IpuPluginMonitor extends AbstractIpuCountMonitor {

    /**
     * Required as is: IpuCountDynaProxy creates aspects through a public constructor taking a
     * single Activity.
     */
    public IpuPluginMonitor(Activity context) {
        super(context);
    }

    @Override
    public void beforeAdvice(Method method, Object[] args) {
        System.out.println("IpuPluginMonitor.beforeAdvice()");
    }

    @Override
    public void afterReturnAdvice(Method method, Object[] args) {
        System.out.println("IpuPluginMonitor.afterReturnAdvice()");
    }

    @Override
    public void afterThrowAdvice(Method method, Object[] args, Exception e) {
        System.out.println("IpuPluginMonitor.afterThrowAdvice()");
    }

    @Override
    public void afterAdvice(Method method, Object[] args) {
        System.out.println("IpuPluginMonitor.afterAdvice()");
    }
}
