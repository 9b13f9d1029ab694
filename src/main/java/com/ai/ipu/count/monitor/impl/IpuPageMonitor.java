/*
 * Page-monitoring aspect called reflectively by IpuCountDynaProxy around configured methods; each
 * hook prints its name, but the before hook prints only for a single JSONArray argument.
 */
package com.ai.ipu.count.monitor.impl;

import android.app.Activity;

import com.ai.ipu.count.monitor.AbstractIpuCountMonitor;

import java.lang.reflect.Method;

import org.json.JSONArray;

/**
 * 页面监控方面的实现
 * <p>
 */
public class IpuPageMonitor extends AbstractIpuCountMonitor {

    public IpuPageMonitor(Activity context) {
        super(context);
    }

    @Override
    public void beforeAdvice(Method method, Object[] args) {
        // args is the intercepted call's argument array; any other argument count, or a sole
        // argument of another type or null, skips the print, while the after hooks print
        // regardless.
        if (args.length == 1 && args[0] instanceof JSONArray) {
            System.out.println("IpuPageMonitor.beforeAdvice()");
        }
    }

    @Override
    public void afterReturnAdvice(Method method, Object[] args) {
        System.out.println("IpuPageMonitor.afterReturnAdvice()");
    }

    @Override
    public void afterThrowAdvice(Method method, Object[] args, Exception e) {
        System.out.println("IpuPageMonitor.afterThrowAdvice()");
    }

    @Override
    public void afterAdvice(Method method, Object[] args) {
        System.out.println("IpuPageMonitor.afterAdvice()");
    }
}
