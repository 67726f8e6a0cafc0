/*
 * Supplies the C build settings for the VTune JIT profiling bindings, all taken from the VTunePath
 * option: they apply only when that option is non-empty, they compile against jitprofiling.h from
 * its include directory, and they link the jitprofiling and dl libraries found in its lib64
 * directory. getOptions checks that the header exists and stops the build with a user error naming
 * the option if it does not.
 */
package com.oracle.svm.enterprise.jitprofiling.vtune;

import com.oracle.svm.core.option.SubstrateOptionsParser;
import com.oracle.svm.core.util.UserError;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.graalvm.nativeimage.c.CContext;

public class VTuneDirectives implements CContext.Directives {
    private static final String HEADER_FILE_NAME = "jitprofiling.h";
    private static final String LIBRARY_NAME = "jitprofiling";

    @Override
    public boolean isInConfiguration() {
        return !VTuneOptions.VTunePath.getValue().isEmpty();
    }

    @Override
    public List<String> getHeaderFiles() {
        // The angle brackets make this a system-style include, which is found through the -I
        // directory that getOptions adds.
        return Collections.singletonList("<" + HEADER_FILE_NAME + ">");
    }

    @Override
    public List<String> getOptions() {
        Path includePath = Paths.get(VTuneOptions.VTunePath.getValue()).resolve("include");
        Path headerFile = includePath.resolve(HEADER_FILE_NAME);
        if (!Files.exists(headerFile)) {
            throw UserError.abort("VTune header file not found in the expected location: `%s`. Please check the value provided in the option `%s`", headerFile,
                            SubstrateOptionsParser.commandArgument(VTuneOptions.VTunePath, VTuneOptions.VTunePath.getValue()));
        }
        // The flag names the include directory as a normalized absolute path, so a relative
        // VTunePath such as "vt" is resolved against the working directory before becoming
        // "-I<that directory>/vt/include".
        String libDir = "-I" + includePath.normalize().toAbsolutePath();
        return Collections.singletonList(libDir);
    }

    @Override
    public List<String> getLibraries() {
        return Arrays.asList(LIBRARY_NAME, "dl");
    }

    @Override
    public List<String> getLibraryPaths() {
        Path libraryPath = Paths.get(VTuneOptions.VTunePath.getValue()).resolve("lib64");
        return Collections.singletonList(libraryPath.normalize().toAbsolutePath().toString());
    }
}
