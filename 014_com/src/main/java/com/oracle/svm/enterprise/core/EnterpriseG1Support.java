/*
 * Supplies the G1 collector support singleton, which is registered in place of G1Support only when
 * the UseG1GC condition holds. At image build time it chooses the C++ libraries to link: a fixed
 * LLVM-style set when GraalOS and software CFI are both on, otherwise whatever the parent class
 * returns.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.g1.G1Support;
import com.oracle.svm.core.g1.UseG1GC;
import com.oracle.svm.shared.singletons.AutomaticallyRegisteredImageSingleton;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import java.util.List;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@AutomaticallyRegisteredImageSingleton(value = G1Support.class, onlyWith = UseG1GC.class)
@SingletonTraits(access = BuiltinTraits.AllAccess.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class)
public final class EnterpriseG1Support extends G1Support {
    @Platforms(Platform.HOSTED_ONLY.class)
    @Override
    public List<String> getCppLibraries() {
        // With software CFI on GraalOS, link against libc++, libc++abi and libunwind instead of the
        // default C++ libraries.
        if (SubstrateOptions.GraalOS.getValue() &&
                        SubstrateControlFlowIntegrity.Options.CFI.getValue() == SubstrateControlFlowIntegrity.CFIOptions.SW) {
            return List.of("c++", "c++abi", "unwind");
        }
        // Any other combination, such as GraalOS with a non-software CFI mode, keeps the parent's
        // list.
        return super.getCppLibraries();
    }
}
