/*
 * On AMD64 only, registers StringCodepointStubs as stub foreign calls through
 * StubForeignCallsFeatureBase, so codepoint-to-byte index conversion can be lowered to a stub.
 */
package com.oracle.svm.enterprise.graal;

import com.oracle.graal.nodes.enterprise.StringCodepointForeignCalls;
import com.oracle.graal.nodes.enterprise.StringCodepointIndexToByteIndexNode;
import com.oracle.svm.core.cpufeature.Stubs;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.layeredimagesingleton.FeatureSingleton;
import com.oracle.svm.core.layeredimagesingleton.UnsavedSingleton;
import com.oracle.svm.graal.stubs.StubForeignCallsFeatureBase;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/** A feature to lower index conversion of String codepoints into a stub. */
@AutomaticallyRegisteredFeature
@Platforms(Platform.AMD64.class)
public class StringCodepointStubFeature extends StubForeignCallsFeatureBase implements FeatureSingleton, UnsavedSingleton {

    public StringCodepointStubFeature() {
        // A single descriptor ties the foreign calls to two inputs: the minimum CPU features the
        // node requires and the AMD64 features that are checked at run time.
        super(StringCodepointStubs.class, new StubForeignCallsFeatureBase.StubDescriptor[]{new StubForeignCallsFeatureBase.StubDescriptor(StringCodepointForeignCalls.FOREIGN_CALLS,
                        StringCodepointIndexToByteIndexNode.getMinimumFeatures(),
                        Stubs.AMD64Features.RUNTIME_CHECKED_CPU_FEATURES_AMD64)});
    }
}
