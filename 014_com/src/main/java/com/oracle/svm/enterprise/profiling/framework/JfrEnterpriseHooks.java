/*
 * Returns a pair of runtime hooks that start and stop JFR execution sampling, and each hook acts
 * only when it is told it runs in the first isolate. The startup hook sets the sampling interval
 * and stack depth, then creates JFR and begins recording, while the shutdown hook ends the
 * recording and then destroys JFR.
 */
package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.jdk.RuntimeSupport;
import com.oracle.svm.core.jfr.JfrEvent;
import com.oracle.svm.core.jfr.SubstrateJVM;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * JFR startup/shutdown hooks collection.
 */
public final class JfrEnterpriseHooks {

    /**
     * Interval in milliseconds for ExecutionSample events, so 10 ms means about 100 sampling ticks
     * per second.
     */
    private static final int SAMPLING_PERIOD_MS = 10;

    @Platforms(Platform.HOSTED_ONLY.class)
    private JfrEnterpriseHooks() {
        throw new IllegalStateException("Should not instantiate!");
    }

    /**
     * Returns JFR sampler startup hook.
     */
    public static RuntimeSupport.Hook samplerStartupHook() {
        return isFirstIsolate -> {
            if (isFirstIsolate) {
                SubstrateJVM jvm = SubstrateJVM.get();
                jvm.setMethodSamplingInterval(JfrEvent.ExecutionSample.getId(), SAMPLING_PERIOD_MS);
                // The option value comes back as an Object and is cast here, so a non-Integer
                // value would throw ClassCastException.
                jvm.setStackDepth((Integer) SubstrateOptions.ConcealedOptions.MaxJavaStackTraceDepth.getValue());
                // Interval and depth are set before createJFR and beginRecording so the recording
                // starts with them already in place.
                jvm.createJFR(false);
                jvm.beginRecording();
            }
        };
    }

    /**
     * Returns sampler shutdown hook.
     *
     * This hook first ends the recording (stopping sampling) and then destroys JFR.
     */
    public static RuntimeSupport.Hook samplerShutdownHook() {
        return isFirstIsolate -> {
            if (isFirstIsolate) {
                SubstrateJVM jvm = SubstrateJVM.get();
                // Recording is ended first so sampling stops before the JFR state it uses is
                // destroyed.
                jvm.endRecording();
                jvm.destroyJFR();
            }
        };
    }
}
