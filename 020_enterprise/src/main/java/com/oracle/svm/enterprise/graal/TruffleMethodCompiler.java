/*
 * Compiles a SubstrateMethod with the runtime Graal configuration. If the options ask for isolated
 * compilation, the work goes to a new isolate instead. compileAndInstall returns the installed
 * code and logs its size. compile only runs the compilation and returns nothing.
 */
package com.oracle.svm.enterprise.graal;

import com.oracle.svm.core.SubstrateOptions;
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

public class TruffleMethodCompiler {

    public static InstalledCode compileAndInstall(SubstrateMethod method) {
        // The isolate path returns the isolate's result directly, so no size line is logged for
        // it.
        if (SubstrateOptions.shouldCompileInIsolates()) {
            return IsolatedGraalUtils.compileInNewIsolateAndInstall(method);
        }

        RuntimeConfiguration config = TruffleRuntimeCompilationSupport.getRuntimeConfig();
        final DebugContext debug = new DebugContext.Builder(RuntimeOptionValues.singleton(), new GraalDebugHandlersFactory(config.getProviders().getSnippetReflection())).build();
        // The installed-code object is created before compiling so RuntimeCodeInstaller can fill
        // it with the result.
        SubstrateInstalledCodeImpl installedCode = new SubstrateInstalledCodeImpl(method);
        CompilationResult result = SubstrateGraalUtils.doCompile(debug, TruffleRuntimeCompilationSupport.getRuntimeConfig(), TruffleRuntimeCompilationSupport.getLIRSuites(), method);
        RuntimeCodeInstaller.install(method, result, installedCode);

        // Logs the method as holder.name(params) and the target code size in bytes, for example
        // "Code for A.f(int): 120 bytes".
        Log.log().string("Code for " + method.format("%H.%n(%p)") + ": " + result.getTargetCodeSize() + " bytes").newline();

        return installedCode;
    }

    public static void compile(SubstrateMethod method) {
        if (SubstrateOptions.shouldCompileInIsolates()) {
            IsolatedGraalUtils.compileInNewIsolate(method);
        } else {
            RuntimeConfiguration config = TruffleRuntimeCompilationSupport.getRuntimeConfig();
            // The try-with-resources closes the debug context once compilation finishes or throws.
            try (DebugContext debug = new DebugContext.Builder(RuntimeOptionValues.singleton(), new GraalDebugHandlersFactory(config.getProviders().getSnippetReflection())).build()) {
                SubstrateGraalUtils.compile(debug, method);
            }
        }
    }
}
