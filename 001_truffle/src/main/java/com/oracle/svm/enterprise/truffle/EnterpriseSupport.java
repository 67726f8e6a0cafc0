/*
 * Serves as the image's TruffleSupport singleton, installed by EnterpriseTruffleFeature, and picks
 * the compiler and compile queue. When isolate compilation is supported, the compiler is wrapped
 * in the isolate-aware one. The queue is replaced only when compilation is actually isolated, so
 * that compiler threads can tear down their isolate on exit.
 */
package com.oracle.svm.enterprise.truffle;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.oracle.svm.truffle.TruffleSupport;
import com.oracle.svm.truffle.api.SubstrateTruffleCompiler;
import com.oracle.svm.truffle.api.SubstrateTruffleCompilerImpl;
import com.oracle.svm.truffle.api.SubstrateTruffleRuntime;
import com.oracle.truffle.runtime.BackgroundCompileQueue;

@SingletonTraits(access = BuiltinTraits.AllAccess.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.DisallowLayered.class)
final class EnterpriseSupport extends TruffleSupport {

    @Override
    public SubstrateTruffleCompiler createTruffleCompiler(SubstrateTruffleRuntime runtime) {
        SubstrateTruffleCompilerImpl compiler = new SubstrateTruffleCompilerImpl(createSubstrateTruffleCompilerConfig(runtime, "enterprise"));
        if (SubstrateOptions.SupportCompileInIsolates.getValue()) {
            return new EnterpriseIsolateAwareTruffleCompiler(compiler);
        } else {
            return compiler;
        }
    }

    @Override
    public BackgroundCompileQueue createBackgroundCompileQueue(SubstrateTruffleRuntime runtime) {
        if (isIsolatedCompilation()) {
            return new EnterpriseIsolateAwareBackgroundCompileQueue(runtime);
        }
        // Without isolated compilation no thread holds an isolate, so the base queue is enough.
        return super.createBackgroundCompileQueue(runtime);
    }
}
