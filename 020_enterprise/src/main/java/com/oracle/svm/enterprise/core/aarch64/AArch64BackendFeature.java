/*
 * Sets up the AArch64 native-image backend when features are registered. The LLVM backend option
 * decides which suites creator is used. The code then publishes up to three singletons through
 * ImageSingletons. A backend factory producing EnterpriseAArch64Backend is registered only when
 * LLVM is off. A code suites provider always hands out the chosen creator together with an AArch64
 * vector lowering phase. An enterprise lowering factory always wraps each base lowering provider
 * in a HybridLoweringProvider built around an AArch64 vector architecture.
 */
package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.graal.vector.phases.aarch64.AArch64VectorLoweringPhase;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.aarch64.AArch64SubstrateSuitesCreator;
import com.oracle.svm.core.graal.code.SubstrateBackend;
import com.oracle.svm.core.graal.meta.SubstrateLoweringProvider;
import com.oracle.svm.enterprise.core.BackendFactory;
import com.oracle.svm.enterprise.core.HybridLoweringProvider;
import com.oracle.svm.enterprise.core.graal.code.CodeSuitesProvider;
import com.oracle.svm.enterprise.core.graal.code.EnterpriseLoweringFactory;

import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.java.DefaultSuitesCreator;
import jdk.graal.compiler.java.GraphBuilderPhase;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.tiers.CompilerConfiguration;
import jdk.graal.compiler.phases.tiers.LowTierContext;
import jdk.graal.compiler.phases.tiers.SuitesCreator;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.DefaultJavaLoweringProvider;
import jdk.vm.ci.aarch64.AArch64;
import jdk.vm.ci.code.Architecture;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

import com.oracle.graal.vector.architecture.aarch64.AArch64VectorArchitecture;

/**
 * The platform annotation limits this feature to AArch64 builds, so none of these singletons exist
 * for other targets.
 */
@AutomaticallyRegisteredFeature
@Platforms(Platform.AARCH64.class)
public class AArch64BackendFeature implements InternalFeature {

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // Both suites creators are built from the same compiler configuration, so only the creator
        // class differs between the two branches.
        CompilerConfiguration compilerConfiguration = CodeSuitesProvider.getCompilerConfiguration();
        SuitesCreator creator;
        // On the LLVM path no BackendFactory singleton is registered. Asking this creator for a
        // graph builder phase always throws, so callers must not request one from it.
        if (SubstrateOptions.useLLVMBackend()) {
            creator = new DefaultSuitesCreator(compilerConfiguration) {
                @Override
                protected GraphBuilderPhase createGraphBuilderPhase(GraphBuilderConfiguration config) {
                    throw GraalError.shouldNotReachHere("this path is unused");
                }
            };
        } else {
            // Without LLVM, each call to createBackend builds a new EnterpriseAArch64Backend for
            // the Providers it receives.
            ImageSingletons.add(BackendFactory.class, new BackendFactory() {
                @Override
                public SubstrateBackend createBackend(Providers providers) {
                    return new EnterpriseAArch64Backend(providers);
                }
            });
            creator = new AArch64SubstrateSuitesCreator(compilerConfiguration);
        }

        // The provider keeps the creator chosen above for its whole lifetime, so every
        // getSuitesCreator call returns that same instance.
        ImageSingletons.add(CodeSuitesProvider.class, new CodeSuitesProvider() {
            SuitesCreator creatorInner = creator;

            @Override
            public SuitesCreator getSuitesCreator() {
                return creatorInner;
            }

            @Override
            public BasePhase<LowTierContext> getVectorLoweringPhase() {
                // Each call builds a fresh AArch64VectorLoweringPhase instead of sharing one
                // instance between callers.
                return (BasePhase) new AArch64VectorLoweringPhase();
            }
        });

        ImageSingletons.add(EnterpriseLoweringFactory.class, new EnterpriseLoweringFactory() {
            @Override
            public SubstrateLoweringProvider createLoweringProvider(DefaultJavaLoweringProvider base, Architecture architecture, boolean useCompressedReferences, int referenceSize,
                            boolean useCompressedKlassPointers, int compressedKlassShift) {
                // The architecture argument is cast to AArch64, so this factory must only be
                // called with an AArch64 target. The compressed-reference and compressed-klass
                // settings pass through unchanged.
                AArch64VectorArchitecture vectorArchitecture = new AArch64VectorArchitecture((AArch64) architecture, useCompressedReferences, referenceSize, useCompressedKlassPointers, compressedKlassShift);
                // The result combines the base Java lowering with vector-aware lowering for the
                // architecture built just above.
                return new HybridLoweringProvider(base, vectorArchitecture);
            }
        });
    }
}
