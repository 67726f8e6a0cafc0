/*
 * Subclasses the Web Image JavaScript backend and passes the given providers to its constructor
 * without adding any behaviour.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen;

import com.oracle.svm.hosted.webimage.codegen.WebImageJSBackend;

import jdk.graal.compiler.phases.util.Providers;

public class EnterpriseWebImageJSBackend extends WebImageJSBackend {
    public EnterpriseWebImageJSBackend(Providers newProviders) {
        super(newProviders);
    }
}
