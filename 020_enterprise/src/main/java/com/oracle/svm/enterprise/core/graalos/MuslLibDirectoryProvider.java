/*
 * Points the JDK library directory at a musl subdirectory under the running JDK's java.home/lib,
 * so native libraries come from there instead of the host directory.
 */
package com.oracle.svm.enterprise.core.graalos;

import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.core.feature.AutomaticallyRegisteredImageSingleton;
import com.oracle.svm.enterprise.core.ControlFlowOptions;
import com.oracle.svm.hosted.jdk.HostJDKLibDirectoryProvider;

import java.nio.file.Path;

/**
 * Registered only when the GraalOS target is enabled.
 */
@AutomaticallyRegisteredImageSingleton(onlyWith = GraalOSEnabledSupplier.class)
public class MuslLibDirectoryProvider extends HostJDKLibDirectoryProvider {
    @Override
    public Path getJDKLibDirectory() {
        // SW picks musl-swcfi and any other CFI value picks musl; for example, SW gives
        // <java.home>/lib/musl-swcfi.
        return Path.of(System.getProperty("java.home"), "lib", ControlFlowOptions.ControlFlowIntegrityOptions.CFI.getValue() == SubstrateControlFlowIntegrity.CFIOptions.SW ? "musl-swcfi" : "musl");
    }
}
