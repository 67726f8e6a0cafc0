/*
 * During feature registration, chooses the compiler suites for AMD64 images and installs the image
 * singletons that enterprise image building looks up. These are the suites provider, the lowering
 * provider factory and, except with the LLVM backend, the backend provider that creates
 * EnterpriseAMD64Backend. The lowering factory combines a VectorAMD64 description of the target
 * with EnterpriseAMD64LoweringProvider. All three singletons are added in afterRegistration, so
 * lookups made before it runs find none of them.
 */
package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.amd64.AMD64SubstrateSuitesCreator;
import com.oracle.svm.core.graal.code.SubstrateBackend;
import com.oracle.svm.core.graal.meta.SubstrateLoweringProvider;
import com.oracle.svm.core.layeredimagesingleton.FeatureSingleton;
import com.oracle.svm.core.layeredimagesingleton.UnsavedSingleton;
import com.oracle.svm.enterprise.core.SubstrateBackendProvider;
import com.oracle.svm.enterprise.core.graal.code.CompilerConfigProvider;
import com.oracle.svm.enterprise.core.graal.code.EnterpriseLoweringProviderFactory;

import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.java.DefaultSuitesCreator;
import jdk.graal.compiler.java.GraphBuilderPhase;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.phases.tiers.CompilerConfiguration;
import jdk.graal.compiler.phases.tiers.SuitesCreator;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.DefaultJavaLoweringProvider;
import jdk.graal.compiler.vector.architecture.VectorArchitecture;
import jdk.graal.compiler.vector.architecture.amd64.VectorAMD64;
import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.code.Architecture;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * Enterprise-only Feature that sets up platform specific {@link ImageSingletons} used by Enterprise
 * image building.
 */
@AutomaticallyRegisteredFeature
@Platforms(Platform.AMD64.class)
public class p implements InternalFeature, FeatureSingleton, UnsavedSingleton {
    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // basicCC is shared by whichever suites creator is chosen below.
        CompilerConfiguration basicCC = CompilerConfigProvider.getBasicCompilerConfiguration();

        SuitesCreator suitesCreator;
        // With the LLVM backend, no SubstrateBackendProvider is registered here, and the creator's
        // only change is that building a graph builder phase throws.
        if (SubstrateOptions.useLLVMBackend()) {
            /*
             * The LLVM backend uses no suites; this creator must never build a graph builder
             * phase.
             */
            suitesCreator = new DefaultSuitesCreator(basicCC) {
                @Override
                protected GraphBuilderPhase createGraphBuilderPhase(GraphBuilderConfiguration gbc) {
                    throw GraalError.shouldNotReachHere("this path is unused");
                }
            };
        } else {
            /*
             * Register the provider that instantiates the enterprise AMD64 backend.
             */
            ImageSingletons.add(SubstrateBackendProvider.class, new SubstrateBackendProvider() {
                @Override
                public SubstrateBackend createBackend(Providers providers) {
                    return new EnterpriseAMD64Backend(providers);
                }
            });
            // Without LLVM, the standard AMD64 Substrate suites are built from basicCC.
            suitesCreator = new AMD64SubstrateSuitesCreator(basicCC);
        }

        // Register SuitesCreator as ImageSingleton.
        ImageSingletons.add(CompilerConfigProvider.class, new CompilerConfigProvider() {
            // Holds the creator chosen above; each branch assigns it exactly once, so the
            // anonymous provider can capture it.
            SuitesCreator creator = suitesCreator;

            @Override
            public SuitesCreator getSuitesCreator() {
                return creator;
            }
        });

        /*
         * Add ImageSingleton to provide the (Enterprise) SubstrateLoweringProvider for the given
         * architecture.
         */
        ImageSingletons.add(EnterpriseLoweringProviderFactory.class, new EnterpriseLoweringProviderFactory() {
            // Creates lowering provider depending on feature flags and the architecture.
            @Override
            public SubstrateLoweringProvider createLoweringProvider(
                            DefaultJavaLoweringProvider base,
                            Architecture arch,
                            boolean useHeapBase,
                            int config,
                            boolean generateFarReturns,
                            int compressionShift) {
                // The lambda passes its five arguments straight to the VectorAMD64 constructor.
                // arch is cast to AMD64, so any other architecture throws ClassCastException, and
                // the resulting vector architecture goes to the lowering provider together with
                // the base provider.
                VectorArchitecture vectorArch = getSingletonVectorArchitecture(
                                (targetArch, heapBase, cfg, farReturns, shift) -> new VectorAMD64((AMD64) targetArch, heapBase, cfg, farReturns, shift),
                                (AMD64) arch,
                                useHeapBase,
                                config,
                                generateFarReturns,
                                compressionShift);
                return new EnterpriseAMD64LoweringProvider(
                                base, vectorArch);
            }
        });

    }
}
