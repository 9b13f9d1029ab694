/*
 * Stand-in for dexmaker's ProxyBuilder. dexmaker is served, but it writes dex code that only an
 * Android runtime loads; this stand-in builds the same kind of subclass proxy on the JVM by handing
 * the subclassing on to ByteBuddy. Only the members this library calls are here.
 */
package com.android.dx.stock;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.dynamic.scaffold.subclass.ConstructorStrategy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds a subclass of a class whose overridable methods all go to an InvocationHandler.
 */
public final class ProxyBuilder<T> {

    private static final String FIELD_NAME_HANDLER = "$__handler";

    private static final Map<Class<?>, Class<?>> generatedProxyClasses = new ConcurrentHashMap<>();

    private final Class<T> baseClass;

    private InvocationHandler handler;

    private Class<?>[] constructorArgTypes = new Class<?>[0];

    private Object[] constructorArgValues = new Object[0];

    private ProxyBuilder(Class<T> baseClass) {
        this.baseClass = baseClass;
    }

    public static <T> ProxyBuilder<T> forClass(Class<T> clazz) {
        return new ProxyBuilder<T>(clazz);
    }

    public ProxyBuilder<T> constructorArgTypes(Class<?>... constructorArgTypes) {
        this.constructorArgTypes = constructorArgTypes;
        return this;
    }

    public ProxyBuilder<T> constructorArgValues(Object... constructorArgValues) {
        this.constructorArgValues = constructorArgValues;
        return this;
    }

    public ProxyBuilder<T> handler(InvocationHandler handler) {
        this.handler = handler;
        return this;
    }

    /**
     * Creates the proxy with the constructor arguments, then hands it the handler.
     */
    public T build() throws IOException {
        try {
            Class<?> proxyClass = generatedProxyClasses.computeIfAbsent(baseClass, ProxyBuilder::generateProxyClass);
            // A missing constructor surfaces here as IOException, while dexmaker's build throws
            // IllegalArgumentException for it.
            T proxy = baseClass.cast(proxyClass.getConstructor(constructorArgTypes).newInstance(constructorArgValues));
            // A null handler is stored as it is, while dexmaker's build rejects it with
            // IllegalArgumentException before building.
            proxyClass.getField(FIELD_NAME_HANDLER).set(proxy, handler);
            return proxy;
        } catch (ReflectiveOperationException | IllegalStateException e) {
            throw new IOException("Can't build a proxy of " + baseClass.getName(), e);
        }
    }

    private static Class<?> generateProxyClass(Class<?> baseClass) {
        try {
            return new ByteBuddy()
                    .subclass(baseClass, ConstructorStrategy.Default.IMITATE_SUPER_CLASS_OPENING)
                    .defineField(FIELD_NAME_HANDLER, InvocationHandler.class, Visibility.PUBLIC)
                    .method(ElementMatchers.any())
                    .intercept(InvocationHandlerAdapter.toField(FIELD_NAME_HANDLER))
                    .make()
                    .load(baseClass.getClassLoader(),
                            ClassLoadingStrategy.UsingLookup.of(MethodHandles.privateLookupIn(baseClass, MethodHandles.lookup())))
                    .getLoaded();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the superclass's own implementation of method on the proxy; its exception is thrown as
     * it is.
     */
    public static Object callSuper(Object proxy, Method method, Object... args) throws Throwable {
        Class<?> proxyClass = proxy.getClass();
        return MethodHandles.privateLookupIn(proxyClass, MethodHandles.lookup())
                .findSpecial(method.getDeclaringClass(), method.getName(),
                        MethodType.methodType(method.getReturnType(), method.getParameterTypes()), proxyClass)
                .bindTo(proxy)
                .invokeWithArguments(args);
    }
}
