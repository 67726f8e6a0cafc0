/*
 * Runs at feature registration on AArch64 and installs the compiler pieces in ImageSingletons.
 * With the LLVM backend it installs a default suites creator whose graph builder phase is never
 * expected to be created. Otherwise it also registers a backend provider that creates
 * EnterpriseAArch64Backend, and uses the AArch64 Substrate suites. In both cases it registers the
 * chosen suites through a CompilerConfigProvider and a factory that wraps lowering in vector-aware
 * lowering.
 */
package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.aarch64.AArch64SubstrateSuitesCreator;
import com.oracle.svm.core.graal.code.SubstrateBackend;
import com.oracle.svm.core.graal.meta.SubstrateLoweringProvider;
import com.oracle.svm.enterprise.core.VectorLoweringProvider;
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
import jdk.graal.compiler.vector.architecture.aarch64.VectorAArch64;
import jdk.vm.ci.aarch64.AArch64;
import jdk.vm.ci.code.Architecture;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
@Platforms(Platform.AARCH64.class)
public class EnterpriseAArch64Feature implements InternalFeature {
    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        CompilerConfiguration compilerConfig = CompilerConfigProvider.getCompilerConfiguration();

        SuitesCreator suites;
        if (SubstrateOptions.useLLVMBackend()) {
            // This graph builder override throws, so the LLVM path must never create a graph
            // builder phase from these suites.
            suites = new DefaultSuitesCreator(compilerConfig) {
                @Override
                protected GraphBuilderPhase createGraphBuilderPhase(GraphBuilderConfiguration graphBuilderConfig) {
                    throw GraalError.shouldNotReachHere("this path is unused");
                }
            };
        } else {
            // The backend provider is registered only when LLVM is not used, so only the native
            // path gets EnterpriseAArch64Backend.
            ImageSingletons.add(SubstrateBackendProvider.class, new SubstrateBackendProvider() {
                @Override
                public SubstrateBackend createBackend(Providers providers) {
                    return new EnterpriseAArch64Backend(providers);
                }
            });
            suites = new AArch64SubstrateSuitesCreator(compilerConfig);
        }

        ImageSingletons.add(CompilerConfigProvider.class, new CompilerConfigProvider() {
            // The suites chosen above are captured once, and every getSuitesCreator call returns
            // that same instance.
            SuitesCreator creator = suites;

            @Override
            public SuitesCreator getSuitesCreator() {
                return creator;
            }
        });
        ImageSingletons.add(EnterpriseLoweringProviderFactory.class, new EnterpriseLoweringProviderFactory() {
            @Override
            public SubstrateLoweringProvider createLoweringProvider(DefaultJavaLoweringProvider base, Architecture architecture, boolean useSIMD, int maxVectorSizeBytes, boolean requiredSIMD, int requiredBytes) {
                // The architecture is cast to AArch64, and the SIMD flag and vector size limits
                // are passed through to build the VectorAArch64 description that the lowering
                // provider uses.
                VectorArchitecture vectorArchitecture = getSingletonVectorArchitecture(VectorAArch64::new, (AArch64) architecture, useSIMD, maxVectorSizeBytes, requiredSIMD, requiredBytes);
                return new VectorLoweringProvider(base, vectorArchitecture);
            }
        });
    }
}
