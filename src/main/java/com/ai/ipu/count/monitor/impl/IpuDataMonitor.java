/*
 * Monitoring aspect whose four advice hooks, called by name through IpuCountDynaProxy around
 * configured methods, only print their own names to standard output.
 */
package com.ai.ipu.count.monitor.impl;

import android.app.Activity;

import com.ai.ipu.count.monitor.AbstractIpuCountMonitor;

import java.lang.reflect.Method;

/**
 * 数据监控方面的实现
 * <p>
 */
public class IpuDataMonitor extends AbstractIpuCountMonitor {

    /**
     * IpuCountDynaProxy looks up this exact public Activity constructor reflectively when this
     * class is configured as an aspect, so its signature must not change.
     */
    public IpuDataMonitor(Activity context) {
        super(context);
    }

    @Override
    public void beforeAdvice(Method method, Object[] args) {
        System.out.println("IpuDataMonitor.beforeAdvice()");
    }

    @Override
    public void afterReturnAdvice(Method method, Object[] args) {
        System.out.println("IpuDataMonitor.afterReturnAdvice()");
    }

    @Override
    public void afterThrowAdvice(Method method, Object[] args, Exception e) {
        System.out.println("IpuDataMonitor.afterThrowAdvice()");
    }

    @Override
    public void afterAdvice(Method method, Object[] args) {
        System.out.println("IpuDataMonitor.afterAdvice()");
    }
}
