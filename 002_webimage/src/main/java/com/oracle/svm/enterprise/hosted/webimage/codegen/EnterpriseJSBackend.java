/*
 * Backend provider that passes the given providers straight to WebImageJSBackend and adds no
 * behavior of its own.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen;

import com.oracle.svm.hosted.webimage.codegen.WebImageJSBackend;

import jdk.graal.compiler.phases.util.Providers;

/**
 * Enterprise identical equivalent of the backend provider.
 */
public class EnterpriseJSBackend extends WebImageJSBackend {

    public EnterpriseJSBackend(Providers newProviders) {
        super(newProviders);
    }
}
