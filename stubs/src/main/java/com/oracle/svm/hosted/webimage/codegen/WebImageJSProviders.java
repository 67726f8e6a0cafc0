// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.codegen;

import org.graalvm.nativeimage.ImageSingletons;

import com.oracle.svm.hosted.meta.HostedConstantReflectionProvider;
import com.oracle.svm.hosted.webimage.JSCodeBuffer;
import com.oracle.svm.hosted.webimage.codegen.long64.Long64Provider;
import com.oracle.svm.webimage.type.TypeControl;

import jdk.graal.compiler.debug.DebugCloseable;
import jdk.graal.compiler.debug.MetricKey;
import jdk.vm.ci.meta.MetaAccessProvider;

/** The providers of the JavaScript back end; the builder registers them as a singleton. */
public class WebImageJSProviders extends WebImageProviders {
    private final TypeControl typeControl;
    private final Long64Provider long64Provider;
    private final Labeler labeler = new Labeler();

    public WebImageJSProviders(MetaAccessProvider metaAccess, HostedConstantReflectionProvider constantReflection, TypeControl typeControl, Long64Provider long64Provider) {
        super(metaAccess, constantReflection);
        this.typeControl = typeControl;
        this.long64Provider = long64Provider;
    }

    public static WebImageJSProviders singleton() {
        return ImageSingletons.lookup(WebImageJSProviders.class);
    }

    public TypeControl typeControl() {
        return typeControl;
    }

    public Long64Provider getLong64Provider() {
        return long64Provider;
    }

    public Labeler labeler() {
        return labeler;
    }

    /** Marks the code written into a buffer with the metric its size counts towards. */
    public static final class Labeler {
        /** Until the returned scope is closed, the buffer's new code counts towards the key. */
        public DebugCloseable injectMetricLabel(JSCodeBuffer buffer, MetricKey key) {
            int start = buffer.codeSize();
            return () -> com.oracle.svm.hosted.webimage.util.metrics.ImageMetricsCollector.addCodeSize(key, buffer.codeSize() - start);
        }
    }
}
