// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage;

import java.util.Map;

import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;
import com.oracle.svm.hosted.webimage.codegen.WebImageCompilationResult;

/** The compiled methods of a web image. */
public class WebImageCodeCache {
    public final HostedUniverse universe;
    public final Map<HostedMethod, WebImageCompilationResult> compilations;

    public WebImageCodeCache(HostedUniverse universe, Map<HostedMethod, WebImageCompilationResult> compilations) {
        this.universe = universe;
        this.compilations = compilations;
    }
}
