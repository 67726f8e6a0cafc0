/*
 * Registers, at image build time on AMD64, the singletons that supply the enterprise compiler
 * backend, suites creator and lowering provider factory. afterRegistration chooses the suites
 * creator by backend. With LLVM it installs a default creator and registers no BackendFactory.
 * Otherwise it registers the AMD64 backend factory and an AMD64 suites creator. The chosen creator
 * is wrapped in a nested class that hands it back from getSuitesCreator, and the lowering provider
 * factory, registered on both paths, builds the vector-aware AMD64 lowering provider.
 */
package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.amd64.AMD64SubstrateSuitesCreator;
import com.oracle.svm.core.graal.code.SubstrateBackend;
import com.oracle.svm.core.graal.meta.SubstrateLoweringProvider;
import com.oracle.svm.enterprise.core.BackendFactory;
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
import jdk.graal.compiler.vector.architecture.amd64.VectorAMD64;
import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.code.Architecture;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * Registered automatically and active only on AMD64 targets; all of its work happens in
 * afterRegistration, so later stages of the build can look up the three singleton kinds it adds.
 */
@AutomaticallyRegisteredFeature
@Platforms(Platform.AMD64.class)
public class EnterpriseSubstrateAMD64Feature implements InternalFeature {

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // The same compiler configuration feeds whichever suites creator is built below.
        CompilerConfiguration compilerConfig = EnterpriseSubstrateSuitesCreator.getCompilerConfiguration();
        SuitesCreator suitesCreator;

        // With the LLVM backend no BackendFactory singleton is registered, so
        // any lookup of it must be confined to the non-LLVM path.
        if (SubstrateOptions.useLLVMBackend()) {
            // Calls to create a graph builder phase fail with an error, so nothing on the LLVM
            // path may ask this creator for one.
            suitesCreator = new DefaultSuitesCreator(compilerConfig) {
                @Override
                protected GraphBuilderPhase createGraphBuilderPhase(GraphBuilderConfiguration graphBuilderConfiguration) {
                    throw GraalError.shouldNotReachHere("this path is unused");
                }
            };
        } else {
            // The only place the BackendFactory singleton is added; lookups of it on the LLVM path
            // would find nothing.
            ImageSingletons.add(BackendFactory.class, new EnterpriseSubstrateAMD64BackendFactory());
            suitesCreator = new AMD64SubstrateSuitesCreator(compilerConfig);
        }

        // Added on both paths, wrapping whichever creator the branch above chose.
        ImageSingletons.add(EnterpriseSubstrateSuitesCreator.class, new EnterpriseSubstrateAMD64SuitesCreator(suitesCreator));

        ImageSingletons.add(EnterpriseSubstrateLoweringProviderFactory.class, new EnterpriseSubstrateAMD64LoweringProviderFactory());
    }

    /**
     * Singleton used only during the build, with no layered-image callbacks; createBackend builds
     * a new AMD64 backend from the given providers on each call.
     */
    @SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class)
    private static final class EnterpriseSubstrateAMD64BackendFactory extends BackendFactory {
        @Override
        public SubstrateBackend createBackend(Providers newProviders) {
            return new EnterpriseSubstrateAMD64Backend(newProviders);
        }
    }

    /**
     * Holds the creator passed in by afterRegistration and returns that same instance on every
     * call.
     */
    @SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class)
    private static final class EnterpriseSubstrateAMD64SuitesCreator extends EnterpriseSubstrateSuitesCreator {
        private final SuitesCreator suitesCreator;

        private EnterpriseSubstrateAMD64SuitesCreator(SuitesCreator amd64SuitesCreator) {
            this.suitesCreator = amd64SuitesCreator;
        }

        @Override
        public SuitesCreator getSuitesCreator() {
            return suitesCreator;
        }
    }

    /**
     * Builds the AMD64 lowering provider around a vector architecture obtained through
     * getSingletonVectorArchitecture.
     */
    @SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class)
    private static final class EnterpriseSubstrateAMD64LoweringProviderFactory extends EnterpriseSubstrateLoweringProviderFactory {
        @Override
        public SubstrateLoweringProvider newLoweringProvider(DefaultJavaLoweringProvider basic, Architecture arch, boolean vectorArchEnabled, int referenceSize,
                        boolean haveCompressedReferences, int alignment) {
            // The lambda is the constructor for VectorAMD64, handed over with the arguments it
            // needs; arch must be an AMD64 instance or the casts fail with ClassCastException.
            VectorArchitecture vectorArchitecture = getSingletonVectorArchitecture(
                            (targetArch, archEnabled, refSize, compressedRefs, objectAlignment) -> new VectorAMD64((AMD64) targetArch, archEnabled, refSize, compressedRefs,
                                            objectAlignment),
                            (AMD64) arch, vectorArchEnabled, referenceSize, haveCompressedReferences, alignment);
            return new SubstrateEnterpriseAMD64LoweringProvider(basic, vectorArchitecture);
        }
    }
}
