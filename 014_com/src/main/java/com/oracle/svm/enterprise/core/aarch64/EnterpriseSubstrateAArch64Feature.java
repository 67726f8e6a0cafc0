/*
 * Sets up the AArch64 compiler pieces for image building by registering build-time singletons from
 * the afterRegistration callback. The suites creator is picked by whether the LLVM backend is in
 * use, wrapped in an EnterpriseSubstrateSuitesCreator, and registered. A lowering-provider factory
 * is always registered as well. A backend factory is registered only on the non-LLVM path. The
 * three nested classes are those singletons: thin adapters that return a fixed object or build a
 * new one per call.
 */
package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.aarch64.AArch64SubstrateSuitesCreator;
import com.oracle.svm.core.graal.code.SubstrateBackend;
import com.oracle.svm.core.graal.meta.SubstrateLoweringProvider;
import com.oracle.svm.enterprise.core.BackendFactory;
import com.oracle.svm.enterprise.core.SubstrateEnterpriseLoweringProvider;
import com.oracle.svm.enterprise.core.graal.code.EnterpriseSubstrateLoweringProviderFactory;
import com.oracle.svm.enterprise.core.graal.code.EnterpriseSubstrateSuitesCreator;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.java.DefaultSuitesCreator;
import jdk.graal.compiler.java.GraphBuilderPhase;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.phases.tiers.CompilerConfiguration;
import jdk.graal.compiler.phases.tiers.SuitesCreator;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.DefaultJavaLoweringProvider;
import jdk.graal.compiler.vector.architecture.VectorArchitecture;
import jdk.graal.compiler.vector.architecture.aarch64.VectorAArch64;
import jdk.vm.ci.aarch64.AArch64;
import jdk.vm.ci.code.Architecture;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
@Platforms(Platform.AARCH64.class)
public class EnterpriseSubstrateAArch64Feature implements InternalFeature {
    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // Both branches below build their suites creator from this one configuration, taken from a
        // static method of EnterpriseSubstrateSuitesCreator.
        CompilerConfiguration compilerConfig = EnterpriseSubstrateSuitesCreator.getCompilerConfiguration();

        final SuitesCreator suitesCreator;
        // With the LLVM backend, a plain DefaultSuitesCreator is used. Its graph-builder phase
        // factory throws GraalError, so any attempt to create that phase through it fails instead
        // of returning a phase.
        if (SubstrateOptions.useLLVMBackend()) {
            suitesCreator = new DefaultSuitesCreator(compilerConfig) {
                @Override
                protected GraphBuilderPhase createGraphBuilderPhase(GraphBuilderConfiguration graphBuilderConfiguration) {
                    throw GraalError.shouldNotReachHere("this path is unused");
                }
            };
        } else {
            // Registered only on the non-LLVM path, so lookups of
            // BackendFactory find nothing when LLVM is used.
            ImageSingletons.add(BackendFactory.class, new EnterpriseSubstrateAArch64BackendFactory());
            // The non-LLVM path gets the AArch64-specific suites creator.
            suitesCreator = new AArch64SubstrateSuitesCreator(compilerConfig);
        }
        // Both paths meet here, so this singleton is always present and wraps whichever creator
        // was chosen above.
        ImageSingletons.add(EnterpriseSubstrateSuitesCreator.class, new EnterpriseSubstrateAArch64SuitesCreator(suitesCreator));
        // Registered unconditionally, unlike the backend factory.
        ImageSingletons.add(EnterpriseSubstrateLoweringProviderFactory.class, new EnterpriseSubstrateAArch64LoweringProviderFactory());
    }

    /**
     * Build-time-only singleton; each createBackend call returns a new AArch64 backend over the
     * providers it is given.
     */
    @SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class)
    private static final class EnterpriseSubstrateAArch64BackendFactory extends BackendFactory {
        @Override
        public SubstrateBackend createBackend(Providers newProviders) {
            return new EnterpriseSubstrateAArch64Backend(newProviders);
        }
    }

    /**
     * Build-time-only adapter that hands back the suites creator fixed at construction.
     */
    @SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class)
    private static final class EnterpriseSubstrateAArch64SuitesCreator extends EnterpriseSubstrateSuitesCreator {
        /**
         * Either the AArch64 creator or the LLVM-path default creator, depending on which branch
         * of afterRegistration ran.
         */
        private final SuitesCreator suitesCreator;

        private EnterpriseSubstrateAArch64SuitesCreator(SuitesCreator aarch64SuitesCreator) {
            this.suitesCreator = aarch64SuitesCreator;
        }

        @Override
        public SuitesCreator getSuitesCreator() {
            return suitesCreator;
        }
    }

    /**
     * Builds a lowering provider that combines the given basic lowering provider with an AArch64
     * vector architecture.
     */
    @SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class)
    private static final class EnterpriseSubstrateAArch64LoweringProviderFactory extends EnterpriseSubstrateLoweringProviderFactory {
        @Override
        public SubstrateLoweringProvider newLoweringProvider(DefaultJavaLoweringProvider basic, Architecture arch, boolean vectorArchEnabled, int referenceSize, boolean haveCompressedReferences, int alignment) {
            // The arguments are passed to getSingletonVectorArchitecture together with a lambda
            // that can build a VectorAArch64 from them. The cast at the call site requires arch to
            // be an AArch64; any other Architecture throws ClassCastException.
            VectorArchitecture vectorArchitecture = getSingletonVectorArchitecture((a, enabled, refSize, compressed, align) -> new VectorAArch64((AArch64) a, enabled, refSize, compressed, align),
                            (AArch64) arch, vectorArchEnabled, referenceSize, haveCompressedReferences, alignment);
            return new SubstrateEnterpriseLoweringProvider(basic, vectorArchitecture);
        }
    }
}
