/*
 * Supplies the C build settings for the VTune JIT profiling bindings, all taken from the VTunePath
 * option. The bindings are part of the build only when that option is non-empty; they then compile
 * against jitprofiling.h from its include directory and link jitprofiling and dl from its lib64
 * directory. getOptions checks that the header exists there and otherwise stops the build with a
 * user error that names the option and its value.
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

/**
 * CContext directives for the VTune JIT profiling API.
 */
public class JitprofilingDirectives implements CContext.Directives {

    private static final String libraryName = "jitprofiling";
    private static final String headerFileName = "jitprofiling.h";

    @Override
    public boolean isInConfiguration() {
        return !VTuneOptions.VTunePath.getValue().isEmpty();
    }

    @Override
    public List<String> getHeaderFiles() {
        return Collections.singletonList("<" + headerFileName + ">");
    }

    @Override
    public List<String> getOptions() {
        // Example: a VTunePath of /opt/vtune gives the include directory /opt/vtune/include and
        // the header /opt/vtune/include/jitprofiling.h.
        Path include = Paths.get(VTuneOptions.VTunePath.getValue()).resolve("include");
        Path headerPath = include.resolve(headerFileName);
        if (!Files.exists(headerPath)) {
            throw UserError.abort("VTune header file not found in the expected location: `%s`. Please check the value provided in the option `%s`",
                            headerPath, SubstrateOptionsParser.commandArgument(VTuneOptions.VTunePath, VTuneOptions.VTunePath.getValue()));
        }
        return Collections.singletonList("-I" + include.normalize().toAbsolutePath());
    }

    @Override
    public List<String> getLibraries() {
        // The dl library is linked next to jitprofiling.
        return Arrays.asList(libraryName, "dl");
    }

    @Override
    public List<String> getLibraryPaths() {
        return Collections.singletonList(Paths.get(VTuneOptions.VTunePath.getValue()).resolve("lib64").normalize().toAbsolutePath().toString());
    }
}
