/*
 * Base class for monitors whose four callbacks run around a monitored method: before the call,
 * after a normal return, after an exception, and afterwards in both cases.
 */
package com.ai.ipu.count.monitor;

import android.app.Activity;

import java.lang.reflect.Method;

/**
 * 监控方面的基类，IpuCountDynaProxy在被监控方法前后调用这些通知
 */
public abstract class AbstractIpuCountMonitor {

    protected Activity context;

    public AbstractIpuCountMonitor(Activity context) {
        this.context = context;
    }

    public abstract void beforeAdvice(Method method, Object[] args);

    public abstract void afterReturnAdvice(Method method, Object[] args);

    public abstract void afterThrowAdvice(Method method, Object[] args, Exception e);

    public abstract void afterAdvice(Method method, Object[] args);
}
