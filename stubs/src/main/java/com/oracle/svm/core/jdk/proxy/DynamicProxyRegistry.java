// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.jdk.proxy;

import java.lang.reflect.Proxy;

/** The proxy classes the image holds. */
public final class DynamicProxyRegistry {
    private DynamicProxyRegistry() {
    }

    /** The proxy class that implements the interfaces, defined in the loader. */
    @SuppressWarnings("deprecation")
    public static Class<?> getProxyClass(ClassLoader loader, Class<?>... interfaces) {
        return Proxy.getProxyClass(loader, interfaces);
    }
}
