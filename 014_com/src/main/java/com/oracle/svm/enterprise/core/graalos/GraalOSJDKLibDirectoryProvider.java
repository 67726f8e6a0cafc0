/*
 * Build-time singleton, installed only when GraalOS is enabled, that overrides the host JDK lib
 * directory. It returns a musl library directory under the java.home of the JVM running the build,
 * choosing the variant from the enterprise CFI option.
 */
package com.oracle.svm.enterprise.core.graalos;

import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.enterprise.core.SubstrateEnterpriseControlFlowIntegrity;
import com.oracle.svm.hosted.jdk.HostJDKLibDirectoryProvider;
import com.oracle.svm.shared.singletons.AutomaticallyRegisteredImageSingleton;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import java.nio.file.Path;

@AutomaticallyRegisteredImageSingleton(onlyWith = GraalOSEnabled.class)
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.PartiallyLayerAware.class)
public class GraalOSJDKLibDirectoryProvider extends HostJDKLibDirectoryProvider {
    @Override
    public Path getJDKLibDirectory() {
        // Only the software CFI setting selects the CFI variant, and every other value yields
        // plain musl. For example, the result is java.home/lib/musl-swcfi when the option is SW
        // and java.home/lib/musl otherwise.
        boolean cfiEnabled = SubstrateEnterpriseControlFlowIntegrity.Options.CFI.getValue() == SubstrateControlFlowIntegrity.CFIOptions.SW;
        return Path.of(System.getProperty("java.home"), "lib", cfiEnabled ? "musl-swcfi" : "musl");
    }
}
