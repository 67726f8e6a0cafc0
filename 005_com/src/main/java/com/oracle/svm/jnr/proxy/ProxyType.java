/*
 * Substitute type that stands in for a proxy class and reports a name derived from the proxy's
 * first interface.
 */
package com.oracle.svm.jnr.proxy;

import com.oracle.svm.hosted.annotation.CustomSubstitutionType;

import java.lang.reflect.Proxy;

import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

public class ProxyType extends CustomSubstitutionType<ProxyField, ProxyMethod> {

    private final String proxyName;

    public ProxyType(MetaAccessProvider metaAccess, ResolvedJavaType original) {
        super(original);
        assert metaAccess.lookupJavaType(Proxy.class).isAssignableFrom(original);

        // Only the first interface is used, and its name must be an internal name ending in a
        // semicolon, which the assertion checks.
        String interfaceName = original.getInterfaces()[0].getName();
        assert interfaceName.endsWith(";");
        // Drops the trailing semicolon and appends "Proxy;", so "Lcom/x/LibC;" becomes
        // "Lcom/x/LibCProxy;".
        this.proxyName = interfaceName.substring(0, interfaceName.length() - 1) + "Proxy;";
    }

    @Override
    public String getName() {
        return proxyName;
    }

    @Override
    public String toString() {
        return "ProxyType<" + toJavaName(true) + " -> " + original + ">";
    }
}
