/*
 * JDK library directory provider used when GraalOS is enabled. It points native linking at a musl
 * library folder under java.home and picks a separate software-CFI variant when that protection
 * mode is chosen.
 */
package com.oracle.svm.enterprise.core.graalos;

import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.core.feature.AutomaticallyRegisteredImageSingleton;
import com.oracle.svm.enterprise.core.ProtectionOptions;
import com.oracle.svm.hosted.jdk.HostJDKLibDirectoryProvider;

import java.nio.file.Path;

@AutomaticallyRegisteredImageSingleton(onlyWith = GraalOSEnabledSupplier.class)
public class MuslLibDirectoryProvider extends HostJDKLibDirectoryProvider {

    @Override
    public Path getJDKLibDirectory() {
        boolean swCFI = ProtectionOptions.Options.CFI.getValue() == SubstrateControlFlowIntegrity.CFIOptions.SW;
        // With CFI set to SW this yields <java.home>/lib/musl-swcfi; any other CFI setting,
        // including none, yields <java.home>/lib/musl.
        return Path.of(System.getProperty("java.home"), "lib", swCFI ? "musl-swcfi" : "musl");
    }
}
