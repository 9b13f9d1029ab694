/*
 * Builds objects of classes named in the count configuration as ProxyBuilder-generated subclasses
 * whose method calls all reach invoke; unconfigured classes are built with their plain
 * constructor. invoke runs the real method through callSuper and, only when an aspect exists and
 * the method name is configured, surrounds it with the aspect's before, after-return, after-throw
 * and after hooks. Those hooks are found by name through reflection, walking up superclasses, and
 * kept in a static cache shared by all handlers.
 */
package com.ai.ipu.count.proxy;

import android.app.Activity;
import android.util.Log;

import com.ai.ipu.count.IpuCount;
import com.ai.ipu.count.config.IpuCountConfig;
import com.android.dx.stock.ProxyBuilder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class IpuCountDynaProxy implements InvocationHandler {
    /**
     * Keyed by aspect class canonical name plus hook name, without parameter types.
     */
    private static Map<String, Method> cacheMethods = new HashMap<String, Method>(3);

    private Object mAdvice;

    /**
     * Set on each invoke and read only by the log message in filterMethod.
     */
    private Object mProxy;

    /**
     * Configured method names; filterMethod binary-searches them, so they must be sorted in
     * natural String order for a match to be found.
     */
    private String[] mMethodName;

    public IpuCountDynaProxy(Object advice, String[] methodName) {
        this.mAdvice = advice;
        this.mMethodName = methodName;
    }

    /**
     * 创建类的实例：count-config.xml中配置了的类创建为代理，其配置的方法由监控方面的通知包围
     *
     * @param context  传给监控方面的Activity
     * @param clazz    要创建的类
     * @param argTypes 构造方法的参数类型
     * @param args     构造方法的参数
     */
    public static <T> T newProxyInstance(Activity context, Class<T> clazz, Class<?>[] argTypes, Object[] args) throws Exception {
        // The config map is keyed by fully qualified class name; with no entry the object is
        // created normally and never advised.
        Delegate delegate = IpuCountConfig.getCountConfigMap().get(clazz.getName());
        if (delegate == null) {
            return clazz.getConstructor(argTypes).newInstance(args);
        }
        // count不在monitor元素中时没有监控方面
        Object advice = null;
        if (delegate.getAspectName() != null) {
            // The aspect class must have a public constructor taking one Activity, and a new
            // aspect is created for every proxy.
            advice = Class.forName(delegate.getAspectName()).getConstructor(Activity.class).newInstance(context);
        }
        // The generated subclass is built with the constructor matching argTypes and given args,
        // with its own handler.
        return ProxyBuilder.forClass(clazz).constructorArgTypes(argTypes).constructorArgValues(args)
                .handler(new IpuCountDynaProxy(advice, delegate.getMethodNames())).build();
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        this.mProxy = proxy;

        boolean isExecuteMethod = filterMethod(method);

        Object result = null;

        Class<? extends Object> clazz = null;

        if (mAdvice != null) {
            clazz = mAdvice.getClass();
        }

        try {

            // With no aspect, or a method not in the configured list, the call passes straight to
            // callSuper with no hooks.
            if (clazz != null && isExecuteMethod) {
                Method beforeAdvice = getMethod(clazz, "beforeAdvice", Method.class, Object[].class);
                beforeAdvice.invoke(mAdvice, method, args);
            }

            // callSuper runs the superclass implementation; calling method.invoke on the proxy
            // would dispatch back into this handler and recurse.
            result = ProxyBuilder.callSuper(proxy, method, args);

            if (clazz != null && isExecuteMethod) {
                Method afterReturnAdvice = getMethod(clazz, "afterReturnAdvice", Method.class, Object[].class);
                afterReturnAdvice.invoke(mAdvice, method, args);
            }

        } catch (Throwable e) {
            // Failures from reflective calls come wrapped, so one level of cause is removed before
            // advising and rethrowing. A throw from afterReturnAdvice also lands here and triggers
            // afterThrowAdvice.
            Throwable e1 = e;
            if (e1.getCause() != null) {
                e1 = e1.getCause();
            }

            if (clazz != null && isExecuteMethod) {
                Method afterThrowAdvice = getMethod(clazz, "afterThrowAdvice", Method.class, Object[].class, Exception.class);
                afterThrowAdvice.invoke(mAdvice, method, args, e1);
            }

            throw e1;
        } finally {

            // Runs after afterReturnAdvice on success or after afterThrowAdvice on failure, for
            // every advised call.
            if (clazz != null && isExecuteMethod) {
                Method afterAdvice = getMethod(clazz, "afterAdvice", Method.class, Object[].class);
                afterAdvice.invoke(mAdvice, method, args);
            }
        }

        return result;
    }

    private boolean filterMethod(Method method) {
        // With no configured names nothing is advised, and each call logs an error when logging is
        // enabled.
        if (mMethodName == null || mMethodName.length == 0) {
            if (IpuCount.isLoggingEnable()) {
                Log.e(IpuCount.TAG, new StringBuilder().append("Can't find the method of \"").append(method.getName()).append("\" in class >> ").append(mProxy.getClass().getCanonicalName()).append(" ,please check your configuration in count-config.xml.").toString());
            }
            return false;
        }
        String currMethod = method.getName();

        // A non-negative index means the name is present.
        int exist = Arrays.binarySearch(mMethodName, currMethod);

        if (exist >= 0) {
            return true;
        }

        return false;
    }

    private Method getMethod(Class<? extends Object> clazz, String methodName, Class<?>... parameterTypes) {

        // E.g. "com.ai.ipu.count.monitor.impl.IpuPageMonitor" plus "beforeAdvice" gives
        // "com.ai.ipu.count.monitor.impl.IpuPageMonitorbeforeAdvice".
        String mKey = new StringBuilder().append(clazz.getCanonicalName()).append(methodName).toString();

        Method method = cacheMethods.get(mKey);

        if (method == null) {
            try {
                // getDeclaredMethod sees only methods declared on this class, so hooks inherited
                // from AbstractIpuCountMonitor are found through the superclass recursion below.
                method = clazz.getDeclaredMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException e) {
                if (clazz.getSuperclass() == null) {
                    return null;
                } else {
                    method = getMethod(clazz.getSuperclass(), methodName, parameterTypes);
                }
            }
            // Whatever the superclass search returned is cached under the subclass key, so later
            // lookups skip the search.
            cacheMethods.put(mKey, method);
        }

        return method;
    }

}
