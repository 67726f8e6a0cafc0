/*
 * Background compile queue whose worker threads tell the isolated Truffle compiler to release
 * their compilation isolate once their work returns. Threads are still created by the superclass's
 * factory; this queue only wraps each runnable.
 */
package com.oracle.svm.enterprise.truffle;

import com.oracle.svm.truffle.api.SubstrateTruffleRuntime;

import java.util.concurrent.ThreadFactory;

import jdk.graal.compiler.truffle.runtime.BackgroundCompileQueue;
import jdk.graal.compiler.truffle.runtime.OptimizedCallTarget;

/**
 * {@link BackgroundCompileQueue} whose compiler threads release their compilation isolate when
 * they finish.
 */
public class HostBackgroundCompileQueue extends BackgroundCompileQueue {
    public HostBackgroundCompileQueue(SubstrateTruffleRuntime runtime) {
        super(runtime);
    }

    @Override
    protected ThreadFactory newThreadFactory(String namePrefix, OptimizedCallTarget firstTarget) {
        ThreadFactory parent = super.newThreadFactory(namePrefix, firstTarget);
        Object compiler = runtime.getTruffleCompiler(firstTarget);
        // The compiler for the first target is cast to IsolatedTruffleCompiler, so a runtime that
        // returns another compiler type fails here with ClassCastException.
        return new CompilerHookThreadFactory((IsolatedTruffleCompiler) compiler, parent);
    }

    private static class CompilerHookThreadFactory implements ThreadFactory {
        private final IsolatedTruffleCompiler compiler;
        private final ThreadFactory delegate;

        CompilerHookThreadFactory(IsolatedTruffleCompiler compiler, ThreadFactory delegate) {
            this.compiler = compiler;
            this.delegate = delegate;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Runnable wrappedRunnable = () -> {
                runnable.run();
                // Runs only if the runnable returns normally; an exception thrown by it skips the
                // release.
                compiler.releaseCompilerThread();
            };
            return delegate.newThread(wrappedRunnable);
        }
    }
}
