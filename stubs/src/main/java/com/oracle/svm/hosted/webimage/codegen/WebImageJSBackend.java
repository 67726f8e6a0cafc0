// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.codegen;

import com.oracle.svm.core.graal.code.SubstrateBackend;

import jdk.graal.compiler.phases.util.Providers;

/** The JavaScript back end. */
public class WebImageJSBackend extends SubstrateBackend {
    public WebImageJSBackend(Providers providers) {
        super(providers);
    }
}
