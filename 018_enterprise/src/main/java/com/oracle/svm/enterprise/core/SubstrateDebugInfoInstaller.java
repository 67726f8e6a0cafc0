package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.code.InstalledCodeObserver;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.option.HostedOptionKey;

import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.debug.DebugContext;
import jdk.vm.ci.meta.MetaAccessProvider;

import org.graalvm.word.Pointer;

/**
 * Stand-in for the installer of debug info for code compiled at run time: the writer that makes an
 * object file with the debug sections of each installed method and hands it to the debugger's JIT
 * interface is not rebuilt here. This holds the option that asks for it, the factory of the code
 * observers that RuntimeDebugInfoFeature registers, and the support singleton.
 */
public final class SubstrateDebugInfoInstaller {
    private SubstrateDebugInfoInstaller() {
    }

    public static class Options {
        public static final HostedOptionKey<Boolean> GenerateRuntimeDebugInfo = new HostedOptionKey<>(false);
    }

    /** Makes the observers of installed code; without the writer it makes none. */
    public static final class Factory implements InstalledCodeObserver.Factory {
        private final MetaAccessProvider metaAccess;
        private final RuntimeConfiguration runtimeConfig;

        public Factory(MetaAccessProvider metaAccess, RuntimeConfiguration runtimeConfig) {
            this.metaAccess = metaAccess;
            this.runtimeConfig = runtimeConfig;
        }

        @Override
        public InstalledCodeObserver create(DebugContext debug, SharedMethod method, CompilationResult compilation, Pointer code, int codeSize) {
            return null;
        }
    }

    /** The image singleton that keeps the debug info handed to the debugger. */
    public static final class Support {
    }
}
