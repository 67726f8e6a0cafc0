/*
 * Sets up, on AArch64 only, the compiler pieces the native image build uses: a suites creator, an
 * optional backend provider and a lowering provider. afterRegistration picks the default suites
 * creator when the LLVM backend is selected. Otherwise it registers a backend provider that builds
 * AArch64LirBackend and uses the AArch64 suites creator. In both cases it then publishes image
 * singletons for a suites factory and for a lowering provider factory. The suites factory also
 * supplies the AArch64 vector lowering phase for the low tier, and the lowering provider factory
 * wraps the base lowering in a vector-aware one.
 */
package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.graal.vector.architecture.aarch64.AArch64VectorArchitecture;
import com.oracle.graal.vector.phases.aarch64.AArch64VectorLoweringPhase;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.code.SubstrateBackend;
import com.oracle.svm.core.graal.meta.SubstrateLoweringProvider;
import com.oracle.svm.enterprise.core.SubstrateBackendProvider;
import com.oracle.svm.enterprise.core.EnterpriseLoweringProvider;
import com.oracle.svm.enterprise.core.graal.code.LoweringProviderFactory;
import com.oracle.svm.enterprise.core.graal.code.SuitesFactory;

import jdk.vm.ci.aarch64.AArch64;
import jdk.vm.ci.code.Architecture;

import jdk.graal.compiler.core.aarch64.AArch64SuitesCreator;
import jdk.graal.compiler.java.DefaultSuitesCreator;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.tiers.CompilerConfiguration;
import jdk.graal.compiler.phases.tiers.LowTierContext;
import jdk.graal.compiler.phases.tiers.SuitesCreator;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.DefaultJavaLoweringProvider;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@AutomaticallyRegisteredFeature
@Platforms(Platform.AARCH64.class)
public class c implements InternalFeature {
    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        CompilerConfiguration compilerConfig = SuitesFactory.createCompilerConfiguration();
        SuitesCreator suitesCreator;
        // With the LLVM backend, no backend provider singleton is added here, so this feature
        // creates no AArch64LirBackend.
        if (SubstrateOptions.useLLVMBackend()) {
            suitesCreator = new DefaultSuitesCreator(compilerConfig);
        } else {
            ImageSingletons.add(SubstrateBackendProvider.class, new SubstrateBackendProvider() {
                @Override
                public SubstrateBackend createBackend(Providers newProviders) {
                    // Each call builds a new backend from the providers it is given.
                    return new AArch64LirBackend(newProviders);
                }
            });
            suitesCreator = new AArch64SuitesCreator(compilerConfig);
        }

        ImageSingletons.add(SuitesFactory.class, new SuitesFactory() {

            // Holds the creator chosen above. The local is assigned exactly once in either branch,
            // so the anonymous class can capture it.
            SuitesCreator creator = suitesCreator;

            @Override
            public SuitesCreator getSuitesCreator() {
                return creator;
            }

            @Override
            public BasePhase<LowTierContext> getLowTierPhase() {
                // Each call returns a new phase instance.
                return new AArch64VectorLoweringPhase();
            }
        });

        ImageSingletons.add(LoweringProviderFactory.class, new LoweringProviderFactory() {

            @Override
            public SubstrateLoweringProvider createLoweringProvider(DefaultJavaLoweringProvider base, Architecture arch,
                            boolean externalLibraryJDK9OrLater, int externalLibraryJNIVersion, boolean usePrimitiveArrayCopy, int primitiveArrayThreshold) {
                // The cast assumes the architecture passed in is AArch64, which matches this
                // feature's platform restriction. The other arguments are forwarded unchanged into
                // the vector architecture, which the enterprise provider then pairs with the base
                // lowering.
                AArch64VectorArchitecture vArch = new AArch64VectorArchitecture((AArch64) arch, externalLibraryJDK9OrLater, externalLibraryJNIVersion, usePrimitiveArrayCopy,
                                primitiveArrayThreshold);
                return new EnterpriseLoweringProvider(base, vArch);
            }

        });
    }

}
