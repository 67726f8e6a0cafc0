/*
 * On RISC-V 64 builds, right after feature registration, this registers two image singletons: a
 * holder for a suites creator and a lowering-provider factory. The suites creator is a default one
 * built from the enterprise compiler configuration. It overrides graph builder phase creation to
 * throw, so that path must never be taken. The factory passes on only the basic lowering provider,
 * with null as the second argument.
 */
package com.oracle.svm.enterprise.core.riscv64;

import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.meta.SubstrateLoweringProvider;
import com.oracle.svm.enterprise.core.SubstrateEnterpriseLoweringProvider;
import com.oracle.svm.enterprise.core.graal.code.EnterpriseSubstrateLoweringProviderFactory;
import com.oracle.svm.enterprise.core.graal.code.EnterpriseSubstrateSuitesCreator;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.java.DefaultSuitesCreator;
import jdk.graal.compiler.java.GraphBuilderPhase;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.phases.tiers.SuitesCreator;
import jdk.graal.compiler.replacements.DefaultJavaLoweringProvider;
import jdk.vm.ci.code.Architecture;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
@Platforms(Platform.RISCV64.class)
public class EnterpriseSubstrateRISCV64Feature implements InternalFeature {
    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // This is built once here and captured by the anonymous singleton below, so every caller
        // of getSuitesCreator shares this one instance.
        SuitesCreator riscv64SuitesCreator = new DefaultSuitesCreator(EnterpriseSubstrateSuitesCreator.getCompilerConfiguration()) {
            @Override
            protected GraphBuilderPhase createGraphBuilderPhase(GraphBuilderConfiguration graphBuilderConfiguration) {
                // Reaching this throws a GraalError, so graphs must not be built through this
                // suites creator.
                throw GraalError.shouldNotReachHere("this path is unused");
            }
        };

        ImageSingletons.add(EnterpriseSubstrateSuitesCreator.class, new EnterpriseSubstrateSuitesCreator() {
            // The captured local is copied into a field, so getSuitesCreator returns the same
            // object on every call.
            SuitesCreator suitesCreator = riscv64SuitesCreator;

            @Override
            public SuitesCreator getSuitesCreator() {
                return suitesCreator;
            }
        });
        ImageSingletons.add(EnterpriseSubstrateLoweringProviderFactory.class, new EnterpriseSubstrateLoweringProviderFactory() {
            @Override
            public SubstrateLoweringProvider newLoweringProvider(DefaultJavaLoweringProvider basic, Architecture arch, boolean enabled, int referenceSize, boolean haveCompressedReferences,
                            int alignment) {
                // The architecture, enabled flag, reference size, compressed-reference flag and
                // alignment are ignored, so the result depends only on the basic provider.
                return new SubstrateEnterpriseLoweringProvider(basic, null);
            }
        });
    }
}
