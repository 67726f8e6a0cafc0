/*
 * Tells the native-image C interface where VTune's jitprofiling header and library are, with every
 * location derived from the VTunePath option.
 */
package com.oracle.svm.enterprise.jitprofiling.vtune;

import com.oracle.svm.core.util.UserError;
import com.oracle.svm.shared.option.SubstrateOptionsParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.graalvm.nativeimage.c.CContext;

/**
 * Defines the C header, library, include paths for the VTune C API.
 */
public class VTuneDirectives implements CContext.Directives {

    private static final String HEADER_FILE = "jitprofiling.h";
    private static final String LIBRARY_NAME = "jitprofiling";

    @Override
    public boolean isInConfiguration() {
        // Active only when VTunePath is set, the same check VTuneFeature uses, so the C bindings
        // are only processed when the feature is on.
        return !VTuneOptions.VTunePath.getValue().isEmpty();
    }

    @Override
    public List<String> getHeaderFiles() {
        return Collections.singletonList("<" + HEADER_FILE + ">");
    }

    @Override
    public List<String> getOptions() {
        var vtunePath = Paths.get(VTuneOptions.VTunePath.getValue());
        var includePath = vtunePath.resolve("include");
        var headerPath = includePath.resolve(HEADER_FILE);
        // Checked here so that a wrong path aborts the build with a user error naming the option;
        // for example, VTunePath=/opt/vtune expects /opt/vtune/include/jitprofiling.h.
        if (!Files.exists(headerPath)) {
            throw UserError.abort("VTune header file not found in the expected location: `%s`. Please check the value provided in the option `%s`",
                            headerPath,
                            SubstrateOptionsParser.commandArgument(VTuneOptions.VTunePath, VTuneOptions.VTunePath.getValue()));
        }
        return Collections.singletonList("-I" + includePath.normalize().toAbsolutePath());
    }

    @Override
    public List<String> getLibraries() {
        // Links the jitprofiling library together with dl.
        return Arrays.asList(LIBRARY_NAME, "dl");
    }

    @Override
    public List<String> getLibraryPaths() {
        var vtunePath = Paths.get(VTuneOptions.VTunePath.getValue());
        // Libraries are searched for in lib64 under the same path; unlike the include directory,
        // this directory is not checked for existence.
        var libraryPath = vtunePath.resolve("lib64");
        return Collections.singletonList(libraryPath.normalize().toAbsolutePath().toString());
    }
}
