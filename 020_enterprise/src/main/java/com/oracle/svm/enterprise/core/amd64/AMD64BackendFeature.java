/*
 * Registers the AMD64 code-generation services as image singletons right after the feature is
 * registered. These are a CodeSuitesProvider wrapping a suites creator, an
 * EnterpriseLoweringFactory that builds vector-aware lowering providers, and, only when the LLVM
 * backend is off, a BackendFactory that yields EnterpriseAMD64Backend instances. The
 * useLLVMBackend check decides two things: which suites creator is wrapped, and whether the
 * backend factory is added at all. The suites provider and the lowering factory are added on both
 * paths. Code that later looks these keys up through ImageSingletons depends on this method having
 * run first.
 */
package com.oracle.svm.enterprise.core.amd64;

import com.oracle.graal.vector.architecture.amd64.VectorAMD64Architecture;
import com.oracle.graal.vector.phases.amd64.AMD64VectorLoweringPhase;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.amd64.AMD64SubstrateSuitesCreator;
import com.oracle.svm.core.graal.code.SubstrateBackend;
import com.oracle.svm.core.graal.meta.SubstrateLoweringProvider;
import com.oracle.svm.core.layeredimagesingleton.FeatureSingleton;
import com.oracle.svm.core.layeredimagesingleton.UnsavedSingleton;
import com.oracle.svm.enterprise.core.BackendFactory;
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
import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.code.Architecture;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * Registered automatically and limited to AMD64 builds, so none of these singletons exist when
 * building for another platform.
 */
@AutomaticallyRegisteredFeature
@Platforms(Platform.AMD64.class)
public class AMD64BackendFeature implements InternalFeature, FeatureSingleton, UnsavedSingleton {

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // Fetched once and handed to whichever suites creator the branch below builds.
        CompilerConfiguration compilerConfig = CodeSuitesProvider.getCompilerConfiguration();
        SuitesCreator sc;
        // On the LLVM path no BackendFactory is added, so nothing in this method supplies
        // EnterpriseAMD64Backend there.
        if (SubstrateOptions.useLLVMBackend()) {
            /*
             * Placeholder suites creator: its graph builder phase is never requested with the LLVM
             * backend, but a suites creator is registered for it all the same.
             */
            sc = new DefaultSuitesCreator(compilerConfig) {
                // Any request for a graph builder phase from this creator fails at once with a
                // GraalError instead of returning a phase.
                @Override
                protected GraphBuilderPhase createGraphBuilderPhase(GraphBuilderConfiguration graphBuilderConfig) {
                    throw GraalError.shouldNotReachHere("this path is unused");
                }
            };
        } else {
            ImageSingletons.add(BackendFactory.class, new BackendFactory() {
                @Override
                public SubstrateBackend createBackend(Providers providers) {
                    // Each call builds a new backend from the providers passed in; nothing is
                    // cached.
                    return new EnterpriseAMD64Backend(providers);
                }
            });
            sc = new AMD64SubstrateSuitesCreator(compilerConfig);
        }

        // Added on both backend paths, so a CodeSuitesProvider lookup succeeds whether or not the
        // LLVM backend is used.
        ImageSingletons.add(CodeSuitesProvider.class, new CodeSuitesProvider() {
            // Captures the local sc at construction, so every getSuitesCreator call returns the
            // one creator chosen above.
            SuitesCreator suitesCreator = sc;

            @Override
            public SuitesCreator getSuitesCreator() {
                return suitesCreator;
            }

            @Override
            public BasePhase<LowTierContext> getVectorLoweringPhase() {
                // A fresh AMD64VectorLoweringPhase is created on every call, on both backend
                // paths.
                return new AMD64VectorLoweringPhase();
            }
        });
        ImageSingletons.add(EnterpriseLoweringFactory.class, new EnterpriseLoweringFactory() {
            @Override
            public SubstrateLoweringProvider createLoweringProvider(DefaultJavaLoweringProvider defaultJavaLoweringProvider, Architecture arch, boolean useVectorCPUFeature,
                            int maxVectorSizeInBytes, boolean useMaskCPUFeature, int maxMaskSizeInBytes) {
                // The generic Architecture must really be an AMD64 instance or this cast throws
                // ClassCastException. The vector and mask flags and their byte limits are passed
                // through unchanged.
                VectorAMD64Architecture vectorArch = new VectorAMD64Architecture((AMD64) arch, useVectorCPUFeature, maxVectorSizeInBytes, useMaskCPUFeature, maxMaskSizeInBytes);
                // The given default Java lowering provider is wrapped together with the vector
                // architecture built on the line above.
                return new VectorLoweringProvider(defaultJavaLoweringProvider, vectorArch);
            }
        });
    }

}
