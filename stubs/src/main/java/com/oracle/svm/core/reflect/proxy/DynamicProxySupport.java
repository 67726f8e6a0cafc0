// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.reflect.proxy;

public class DynamicProxySupport {

    public static DynamicProxySupport PROXY_CLASS_NAME_PATTERN;
}
