/*
 * Compiles a SubstrateMethod at run time with Graal, either in a new isolate or in the current
 * one. compileAndInstall can also install the result through an installed-code factory, which
 * defaults to SubstrateInstalledCodeImpl. On the in-process path it builds a DebugContext from the
 * runtime options, compiles with the Truffle runtime configuration and LIR suites, installs the
 * code and logs its size. compile only compiles.
 */
package com.oracle.svm.enterprise.graal;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.deopt.SubstrateInstalledCode;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.log.Log;
import com.oracle.svm.core.option.RuntimeOptionValues;
import com.oracle.svm.graal.SubstrateGraalUtils;
import com.oracle.svm.graal.TruffleRuntimeCompilationSupport;
import com.oracle.svm.graal.isolated.IsolatedGraalUtils;
import com.oracle.svm.graal.meta.RuntimeCodeInstaller;
import com.oracle.svm.graal.meta.SubstrateInstalledCodeImpl;
import com.oracle.svm.graal.meta.SubstrateMethod;

import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.printer.GraalDebugHandlersFactory;
import jdk.vm.ci.code.InstalledCode;

public class GraalCompilation {

    /**
     * Compiles a method and then installs the code.
     */
    public static InstalledCode compileAndInstall(SubstrateMethod method) {
        // The one-argument form supplies a factory that wraps this method in a
        // SubstrateInstalledCodeImpl.
        return compileAndInstall(method, () -> new SubstrateInstalledCodeImpl(method));
    }

    public static InstalledCode compileAndInstall(SubstrateMethod method, SubstrateInstalledCode.Factory factory) {
        // With compilation in isolates enabled, the isolate helper does the whole
        // compile-and-install step and also uses the factory; none of the in-process code below
        // runs.
        if (SubstrateOptions.shouldCompileInIsolates()) {
            return IsolatedGraalUtils.compileInNewIsolateAndInstall(method, factory);
        } else {
            RuntimeConfiguration runtimeConfig = TruffleRuntimeCompilationSupport.getRuntimeConfig();
            DebugContext debug = new DebugContext.Builder(RuntimeOptionValues.singleton(), new GraalDebugHandlersFactory(runtimeConfig.getProviders().getSnippetReflection())).build();

            // The installed-code object exists before compilation so that RuntimeCodeInstaller can
            // fill it with the compiled result.
            SubstrateInstalledCode installedCode = factory.createSubstrateInstalledCode();

            CompilationResult compilationResult = SubstrateGraalUtils.doCompile(debug, TruffleRuntimeCompilationSupport.getRuntimeConfig(), TruffleRuntimeCompilationSupport.getLIRSuites(), method);
            RuntimeCodeInstaller.install(method, compilationResult, installedCode);

            // Logs one line per installation, for example "Code for Foo.bar(int): 512 bytes",
            // built from the holder, name and parameter types.
            Log.log().string("Code for " + method.format("%H.%n(%p)") + ": " + compilationResult.getTargetCodeSize() + " bytes").newline();
            return (InstalledCode) installedCode;
        }
    }

    /**
     * Compiles the method, in a new isolate if compilation in isolates is enabled.
     */
    public static void compile(SubstrateMethod method) {
        if (SubstrateOptions.shouldCompileInIsolates()) {
            IsolatedGraalUtils.compileInNewIsolate(method);
        } else {
            RuntimeConfiguration runtimeConfig = TruffleRuntimeCompilationSupport.getRuntimeConfig();
            // This DebugContext is opened in try-with-resources, so it is closed whether
            // compilation returns or throws.
            try (DebugContext debug = new DebugContext.Builder(RuntimeOptionValues.singleton(), new GraalDebugHandlersFactory(runtimeConfig.getProviders().getSnippetReflection())).build()) {
                SubstrateGraalUtils.compile(debug, method);
            }
        }
    }
}
