/*
 * Makes Truffle background compilation threads release their compilation isolate when they finish.
 * newThreadFactory wraps the factory the base queue would build, so each thread first runs its
 * task and then calls beforeCompilerThreadExit on the runtime's isolate-aware compiler. In
 * per-thread reused mode, that call shuts down and tears down the thread's isolate. Joining is
 * passed straight to the wrapped factory.
 */
package com.oracle.svm.enterprise.truffle;

import com.oracle.svm.truffle.api.SubstrateTruffleRuntime;
import com.oracle.truffle.runtime.BackgroundCompileQueue;
import com.oracle.truffle.runtime.OptimizedCallTarget;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class EnterpriseIsolateAwareBackgroundCompileQueue extends BackgroundCompileQueue {
    public EnterpriseIsolateAwareBackgroundCompileQueue(SubstrateTruffleRuntime runtime) {
        super(runtime);
    }

    @Override
    protected ThreadFactory newThreadFactory(String threadNamePrefix, OptimizedCallTarget callTarget, long compilerThreadStackSize) {
        ThreadFactory delegate = super.newThreadFactory(threadNamePrefix, callTarget, compilerThreadStackSize);
        // Both casts fail with ClassCastException unless the runtime's compiler is the enterprise
        // isolate-aware one and the base factory is joinable.
        return new IsolateAwareCompilationThreadFactory((EnterpriseIsolateAwareTruffleCompiler) runtime.getTruffleCompiler(callTarget), (JoinableThreadFactory) delegate);
    }

    private static class IsolateAwareCompilationThreadFactory implements JoinableThreadFactory {
        private final EnterpriseIsolateAwareTruffleCompiler compiler;
        private final JoinableThreadFactory delegate;

        IsolateAwareCompilationThreadFactory(EnterpriseIsolateAwareTruffleCompiler compiler, JoinableThreadFactory delegate) {
            this.compiler = compiler;
            this.delegate = delegate;
        }

        @Override
        public Thread newThread(Runnable r) {
            Runnable runner = () -> {
                r.run();
                // Runs on the compiler thread itself, so beforeCompilerThreadExit reads this
                // thread's own isolate.
                compiler.beforeCompilerThreadExit();
            };
            return delegate.newThread(runner);
        }

        @Override
        public boolean joinOtherThreads(long timeout, TimeUnit unit) throws InterruptedException {
            return delegate.joinOtherThreads(timeout, unit);
        }
    }
}
