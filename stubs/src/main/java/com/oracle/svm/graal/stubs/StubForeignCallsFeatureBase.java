// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.graal.stubs;

import java.util.EnumSet;

import com.oracle.svm.core.feature.InternalFeature;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;

/**
 * Base of the features that compile a class of stubs for foreign calls, each set of calls with the
 * CPU features it needs and those checked when the image runs.
 */
public abstract class StubForeignCallsFeatureBase implements InternalFeature {
    /** Foreign calls, the CPU features they need at least and those checked at run time. */
    public static final class StubDescriptor {
        private final ForeignCallDescriptor[] foreignCalls;
        private final EnumSet<?> minimumFeatures;
        private final EnumSet<?> runtimeCheckedCPUFeatures;

        public StubDescriptor(ForeignCallDescriptor[] foreignCalls, EnumSet<?> minimumFeatures, EnumSet<?> runtimeCheckedCPUFeatures) {
            this.foreignCalls = foreignCalls;
            this.minimumFeatures = minimumFeatures;
            this.runtimeCheckedCPUFeatures = runtimeCheckedCPUFeatures;
        }
    }

    private final Class<?> stubsHolder;
    private final StubDescriptor[] stubDescriptors;

    protected StubForeignCallsFeatureBase(Class<?> stubsHolder, StubDescriptor[] stubDescriptors) {
        this.stubsHolder = stubsHolder;
        this.stubDescriptors = stubDescriptors;
    }
}
