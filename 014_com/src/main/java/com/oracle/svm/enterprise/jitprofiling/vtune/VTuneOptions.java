package com.oracle.svm.enterprise.jitprofiling.vtune;

import com.oracle.svm.core.option.RuntimeOptionKey;
import com.oracle.svm.core.option.HostedOptionKey;

/**
 * VTunePath is fixed at build time; the other two can be set when the image runs and also apply in
 * compilation isolates.
 */
class VTuneOptions {

    /**
     * Absolute path to the VTune installation directory. Expects that the `include` directory
     * exists with VTune's `jitprofiling.h` header present inside it.
     */
    public static final HostedOptionKey<String> VTunePath = new HostedOptionKey<>("");

    /**
     * Generate absolute path source file names in emitted VTune APIs. If turned off, source file
     * names are kept as resolved against {@link #VTuneRuntimeSourceDestDir}.
     */
    public static final RuntimeOptionKey<Boolean> VTuneAbsoluteFilenames = new RuntimeOptionKey<>(true, RuntimeOptionKey.RuntimeOptionKeyFlag.RelevantForCompilationIsolates);

    /**
     * Directory against which the relative source package paths of runtime compiled methods are
     * resolved. If not set, a `sources` directory next to the executable is used.
     */
    static final RuntimeOptionKey<String> VTuneRuntimeSourceDestDir = new RuntimeOptionKey<>(null, RuntimeOptionKey.RuntimeOptionKeyFlag.RelevantForCompilationIsolates);
}
