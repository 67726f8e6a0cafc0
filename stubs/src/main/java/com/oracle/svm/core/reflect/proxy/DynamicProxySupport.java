// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.reflect.proxy;

public class DynamicProxySupport {

    /** The names the builder gives proxy classes. */
    public static final java.util.regex.Pattern PROXY_CLASS_NAME_PATTERN = java.util.regex.Pattern.compile(".*\\$Proxy[0-9]+");
}
