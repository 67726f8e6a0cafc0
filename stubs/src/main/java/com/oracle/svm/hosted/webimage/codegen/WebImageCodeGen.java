// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.codegen;

import java.util.List;
import java.util.Map;

import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;
import com.oracle.svm.hosted.webimage.WebImageCodeCache;
import com.oracle.svm.hosted.webimage.WebImageHostedConfiguration;

import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.options.OptionValues;

/** Writes the compiled methods and the heap of a web image into its files. */
public abstract class WebImageCodeGen {
    protected final Map<HostedMethod, WebImageCompilationResult> compilations;
    protected final HostedUniverse hUniverse;
    protected final List<HostedMethod> hostedEntryPoints;
    protected final HostedMethod mainEntryPoint;
    protected final WebImageProviders providers;
    protected final DebugContext debug;
    protected final WebImageHostedConfiguration config;
    protected final OptionValues options = HostedOptionValues.singleton();

    protected WebImageCodeGen(WebImageCodeCache codeCache, List<HostedMethod> hostedEntryPoints, HostedMethod mainEntryPoint, WebImageProviders providers, DebugContext debug,
                    WebImageHostedConfiguration config) {
        this.compilations = codeCache.compilations;
        this.hUniverse = codeCache.universe;
        this.hostedEntryPoints = hostedEntryPoints;
        this.mainEntryPoint = mainEntryPoint;
        this.providers = providers;
        this.debug = debug;
        this.config = config;
    }
}
