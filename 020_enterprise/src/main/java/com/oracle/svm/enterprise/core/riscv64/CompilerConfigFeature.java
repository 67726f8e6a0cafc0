/*
 * On RISC-V64 only, at feature registration, installs two image singletons used for compilation.
 * The CodeSuitesProvider hands out one DefaultSuitesCreator built from the shared compiler
 * configuration, together with a vector lowering phase that leaves graphs untouched. The
 * EnterpriseLoweringFactory always answers with a HybridLoweringProvider wrapping the given
 * default provider and null. Anything that looks these singletons up afterwards gets these
 * RISC-V64 versions.
 */
package com.oracle.svm.enterprise.core.riscv64;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.meta.SubstrateLoweringProvider;
import com.oracle.svm.enterprise.core.HybridLoweringProvider;
import com.oracle.svm.enterprise.core.graal.code.CodeSuitesProvider;
import com.oracle.svm.enterprise.core.graal.code.EnterpriseLoweringFactory;

import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.java.DefaultSuitesCreator;
import jdk.graal.compiler.java.GraphBuilderPhase;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.tiers.LowTierContext;
import jdk.graal.compiler.phases.tiers.SuitesCreator;
import jdk.graal.compiler.replacements.DefaultJavaLoweringProvider;
import jdk.vm.ci.code.Architecture;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
@Platforms({Platform.RISCV64.class})
public class CompilerConfigFeature implements InternalFeature {

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {

        // One compiler configuration, fetched once, backs the suites creator below, so every suite
        // it produces shares it.
        final var cc = CodeSuitesProvider.getCompilerConfiguration();

        // default suites creator; its graph builder phase is never requested
        var defaultSuitesCreator = new DefaultSuitesCreator(cc) {
            @Override
            protected GraphBuilderPhase createGraphBuilderPhase(GraphBuilderConfiguration graphBuilderConfig) {
                // Throwing here makes any request for this phase fail at once instead of quietly
                // building graphs with it.
                throw GraalError.shouldNotReachHere("this path is unused");
            }
        };

        // ImageSingletons.add allows one value per key, so this feature must be the only one
        // registering CodeSuitesProvider for this platform.
        ImageSingletons.add(CodeSuitesProvider.class, new CodeSuitesProvider() {
            // Captured once; getSuitesCreator returns this same instance on every call.
            SuitesCreator suitesCreator = defaultSuitesCreator;

            @Override
            public SuitesCreator getSuitesCreator() {
                return suitesCreator;
            }

            @Override
            public BasePhase<LowTierContext> getVectorLoweringPhase() {
                // Each call builds a new phase object; run forwards to applyLowTier, which does
                // nothing, so vector lowering leaves the graph exactly as it was.
                return new BasePhase<LowTierContext>() {
                    @Override
                    protected void run(StructuredGraph graph, LowTierContext context) {
                        applyLowTier(graph, context);
                    }

                    protected void applyLowTier(StructuredGraph graph, LowTierContext context) {
                        // no-op
                    }
                };
            }

        });

        ImageSingletons.add(EnterpriseLoweringFactory.class, new EnterpriseLoweringFactory() {
            @Override
            public SubstrateLoweringProvider createLoweringProvider(DefaultJavaLoweringProvider provider,
                            Architecture architecture, boolean platformRequiresPicForCompression, int layoutEncoding, boolean completionDisabled, int pageSize) {
                // Only provider is used; architecture, the PIC flag, layout encoding, completion
                // flag and page size have no effect on the result.
                return new HybridLoweringProvider(provider, null);
            }
        });
    }
}
