/*
 * Supplies the native compile settings for the VTune JIT profiling API, but only when the VTune
 * path option is set. It gives the jitprofiling.h header, an include flag for <path>/include, the
 * jitprofiling and dl libraries, and <path>/lib64 as the library directory. All of these paths
 * come from the same option value.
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
        // An empty option value turns off the whole context.
        return !VTuneOptions.VTunePath.getValue().isEmpty();
    }

    @Override
    public List<String> getHeaderFiles() {
        return Collections.singletonList('<' + HEADER_FILE_NAME + '>');
    }

    @Override
    public List<String> getOptions() {
        Path directory = Paths.get(VTuneOptions.VTunePath.getValue()).
                resolve("include");
        Path headerFile = directory.resolve(HEADER_FILE_NAME);
        // The header is checked before the flag is built, so a wrong path fails the build with a
        // user error that names the missing file and the option.
        if (!Files.exists(headerFile)) {
            throw UserError.abort("VTune header file not found in the expected location: " +
                    "`%s`. Please check the value provided in the option `%s`", headerFile,
                    SubstrateOptionsParser.commandArgument(VTuneOptions.VTunePath, VTuneOptions.VTunePath.getValue()));
        }
        // The flag uses the normalized absolute directory, for example -I/opt/vtune/include for a
        // path of /opt/vtune/.
        return Collections.singletonList("-I" + directory.normalize().toAbsolutePath());
    }

    @Override
    public List<String> getLibraries() {
        return Arrays.asList(LIBRARY_NAME, "dl");
    }

    @Override
    public List<String> getLibraryPaths() {
        Path vTunePath = Paths.get(VTuneOptions.VTunePath.getValue());
        // Libraries are looked up in lib64 only; toAbsolutePath resolves a relative option value
        // against the working directory.
        Path vtuneLibraryPath = vTunePath.resolve("lib64").normalize();
        return Collections.singletonList(vtuneLibraryPath.toAbsolutePath().toString());
    }
}
