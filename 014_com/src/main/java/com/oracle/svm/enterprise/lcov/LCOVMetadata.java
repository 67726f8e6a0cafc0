/*
 * Metadata variant for LCOV coverage. Its builder wraps each method that has a line number table
 * in an `LCOVMethod`, which carries a source path and line numbers, and hands every other method
 * to the base builder. `registerTypes` runs only at build time and registers this class and then
 * `LCOVMethod` through the given consumer. The constructor passes all of its arguments to
 * `Metadata` unchanged.
 */
package com.oracle.svm.enterprise.lcov;

import com.oracle.svm.enterprise.profiling.framework.Metadata;
import com.oracle.svm.enterprise.profiling.framework.ProfilingMethod;
import com.oracle.svm.enterprise.profiling.framework.ProfilingType;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContextForest;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import java.util.function.Consumer;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Restricts the singleton to build-time access, with no layered-image callbacks.
 */
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.Disallowed.class)
public class LCOVMetadata extends Metadata {

    @Platforms(Platform.HOSTED_ONLY.class)
    public static void registerTypes(Consumer<Class<?>> register) {
        register.accept(LCOVMetadata.class);
        LCOVMethod.registerTypes(register);
    }

    public LCOVMetadata(ProfilingType[] types, ProfilingMethod[] methods, CallingContextForest forest, int maxMonitorTypeID, int[] knownMonitorTypeIDs,
                    int imageHeapCounterID, SerializedReasonVisitor serializedReasonVisitor) {
        super(types, methods, forest, maxMonitorTypeID, knownMonitorTypeIDs, imageHeapCounterID, serializedReasonVisitor);
    }

    public static class Builder extends Metadata.Builder {
        @Override
        public void add(HostedMethod method) {
            // `LCOVMethod`'s constructor reads the line numbers from this table, so only methods
            // with a non-null table can become `LCOVMethod`s; the rest get plain base handling.
            if (method.getLineNumberTable() != null) {
                add(new LCOVMethod(method));
            } else {
                super.add(method);
            }
        }
    }
}
