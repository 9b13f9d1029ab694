/*
 * Scan-monitoring aspect invoked reflectively by IpuCountDynaProxy around configured methods; each
 * hook prints its name, the before hook only when the call has exactly one JSONArray argument.
 */
package com.ai.ipu.count.monitor.impl;

import android.app.Activity;

import com.ai.ipu.count.monitor.AbstractIpuCountMonitor;

import java.lang.reflect.Method;

import org.json.JSONArray;

/**
 * 扫描监控方面的实现
 * <p>
 */
public class IpuScanMonitor extends AbstractIpuCountMonitor {

    public IpuScanMonitor(Activity context) {
        super(context);
    }

    @Override
    public void beforeAdvice(Method method, Object[] args) {
        // A call with a different number of arguments, or whose single argument is not a
        // JSONArray, gets no before output, though the three after hooks still print.
        if (args.length == 1 && args[0] instanceof JSONArray) {
            System.out.println("IpuScanMonitor beforeAdvice()");
        }
    }

    @Override
    public void afterReturnAdvice(Method method, Object[] args) {
        System.out.println("IpuScanMonitor afterReturnAdvice()");
    }

    @Override
    public void afterThrowAdvice(Method method, Object[] args, Exception e) {
        System.out.println("IpuScanMonitor afterThrowAdvice()");
    }

    @Override
    public void afterAdvice(Method method, Object[] args) {
        System.out.println("IpuScanMonitor afterAdvice()");
    }
}
