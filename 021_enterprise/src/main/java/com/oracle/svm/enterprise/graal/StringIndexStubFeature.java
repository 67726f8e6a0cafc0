/*
 * Registers, for AMD64 images only, a feature whose single stub descriptor pairs StringIndexStubs
 * with the descriptor obtained from StringCodepointIndexToByteIndexNode and the runtime-checked
 * AMD64 CPU feature set, passing both to the stub foreign-call base class.
 */
package com.oracle.svm.enterprise.graal;

import com.oracle.graal.nodes.enterprise.StringCodepointIndexToByteIndexNode;
import com.oracle.graal.nodes.enterprise.k;
import com.oracle.svm.core.cpufeature.Stubs;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.graal.stubs.StubForeignCallsFeatureBase;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@AutomaticallyRegisteredFeature
@Platforms({Platform.AMD64.class})
public class StringIndexStubFeature extends StubForeignCallsFeatureBase {

    public StringIndexStubFeature() {
        super(StringIndexStubs.class, new StubDescriptor[]{new StubDescriptor(k.tW, StringCodepointIndexToByteIndexNode.dQ(), Stubs.AMD64Features.RUNTIME_CHECKED_CPU_FEATURES_AMD64)});
    }
}
