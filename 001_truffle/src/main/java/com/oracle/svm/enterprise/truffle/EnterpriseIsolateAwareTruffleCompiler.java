package com.oracle.svm.enterprise.truffle;

import com.oracle.svm.core.graal.isolated.CompilerIsolateThread;
import com.oracle.svm.core.graal.isolated.IsolatedCompileContext;
import com.oracle.svm.enterprise.core.SubstrateEnterpriseOptions;
import com.oracle.svm.graal.isolated.IsolatedGraalUtils;
import com.oracle.svm.guest.staging.c.function.CEntryPointOptions;
import com.oracle.svm.guest.staging.core.threadlocal.FastThreadLocalFactory;
import com.oracle.svm.guest.staging.core.threadlocal.FastThreadLocalObject;
import com.oracle.svm.guest.staging.core.threadlocal.FastThreadLocalWord;
import com.oracle.svm.shared.util.VMError;
import com.oracle.svm.truffle.api.SubstrateTruffleCompilerImpl;
import com.oracle.svm.truffle.isolated.IsolateAwareTruffleCompiler;

import org.graalvm.nativeimage.Isolate;
import org.graalvm.nativeimage.Isolates;
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.word.impl.Word;

/**
 * Compiles either in a fresh isolate per compilation or in one isolate reused for each compiler
 * thread. One class-wide lock orders creation, thread-exit teardown and the shutdown hook.
 */
public final class EnterpriseIsolateAwareTruffleCompiler extends IsolateAwareTruffleCompiler {

    private static final FastThreadLocalWord<CompilerIsolateThread> PER_THREAD_ISOLATE_CONTEXT = FastThreadLocalFactory.createWord("EnterpriseIsolateAwareTruffleCompiler.PER_THREAD_ISOLATE_CONTEXT");
    private static final FastThreadLocalObject<IsolateShutdownThread> PER_THREAD_SHUTDOWN_HOOK = FastThreadLocalFactory.createObject(IsolateShutdownThread.class,
                    "EnterpriseIsolateAwareTruffleCompiler.PER_THREAD_SHUTDOWN_HOOK");

    public EnterpriseIsolateAwareTruffleCompiler(SubstrateTruffleCompilerImpl delegate) {
        super(delegate);
    }

    @Override
    protected CompilerIsolateThread beforeCompilation() {
        CompilerIsolateThread context;
        if (SubstrateEnterpriseOptions.shouldCompileInPerThreadReusedIsolates()) {
            // Isolate creation is synchronized with isolate teardown on thread exit and in the
            // shutdown hook.
            synchronized (EnterpriseIsolateAwareTruffleCompiler.class) {
                // Re-use existing isolate (per compiler thread)
                context = PER_THREAD_ISOLATE_CONTEXT.get();
                // A null context means this thread has no isolate yet, or it was cleared on thread
                // exit.
                if (context.isNull()) {
                    context = IsolatedGraalUtils.createCompilationIsolate();
                    PER_THREAD_ISOLATE_CONTEXT.set(context);

                    // Each reused isolate has exactly one hook, enforced by the guarantee, so that
                    // an isolate is never shut down twice.
                    IsolateShutdownThread hook = new IsolateShutdownThread(Isolates.getIsolate(context));
                    VMError.guarantee(PER_THREAD_SHUTDOWN_HOOK.get() == null);
                    PER_THREAD_SHUTDOWN_HOOK.set(hook);
                    try {
                        Runtime.getRuntime().addShutdownHook(hook);
                    } catch (IllegalStateException e) {
                        // Shutdown hooks can't be added, e.g. if the VM is shutting down. The
                        // isolate is then only torn down when the compiler thread exits.
                    }
                }
            }

        } else {
            // Always create a new isolate
            context = IsolatedGraalUtils.createCompilationIsolate();
        }
        // In reuse mode this is the thread's cached isolate, so callers must not tear it down.
        return context;
    }

    /**
     * A shutdown hook that shuts down the per-thread compilation isolate if its compiler thread
     * has not done so before the VM exits.
     */
    private static final class IsolateShutdownThread extends Thread {

        // Set to null once the isolate shutdown has been started, so that it is not done twice.
        private Isolate compilerIsolate;

        private IsolateShutdownThread(Isolate compilerIsolate) {
            this.compilerIsolate = compilerIsolate;
        }

        @Override
        public void run() {
            synchronized (EnterpriseIsolateAwareTruffleCompiler.class) {
                // A null value means thread exit has already shut the isolate down; both paths
                // clear the field while holding the lock.
                if (compilerIsolate.isNonNull()) {
                    CompilerIsolateThread context = (CompilerIsolateThread) Isolates.attachCurrentThread(compilerIsolate);
                    // Cleared before the shutdown call, so a second run or a later thread exit
                    // skips the shutdown even if that call fails.
                    compilerIsolate = Word.nullPointer();
                    compilerIsolateThreadShutdown(context);
                    // Only detached and not torn down; the owning thread may still tear it down on
                    // exit.
                    Isolates.detachThread(context);
                }
            }
            super.run();
        }
    }

    @Override
    protected void afterCompilation(CompilerIsolateThread context) {
        // A reused isolate stays alive and is only collected. A per-compilation isolate is shut
        // down and torn down at once.
        if (SubstrateEnterpriseOptions.shouldCompileInPerThreadReusedIsolates()) {
            cleanAfterCompilation(context);
        } else {
            compilerIsolateThreadShutdown(context);
            Isolates.tearDownIsolate(context);
        }
    }

    @Override
    protected void tearDownIsolateOnShutdown() {
        /*
         * Nothing to do. Isolates are torn down after compilation, when the compiler thread exits
         * or by the shutdown hook.
         */
    }

    /**
     * Runs a garbage collection in the reused compilation isolate after a compilation.
     */
    @CEntryPoint(exceptionHandler = IsolatedCompileContext.VoidExceptionHandler.class, include = CEntryPoint.NotIncludedAutomatically.class, publishAs = CEntryPoint.Publish.NotPublished)
    @CEntryPointOptions(callerEpilogue = IsolatedCompileContext.ExceptionRethrowCallerEpilogue.class)
    private static void cleanAfterCompilation(@CEntryPoint.IsolateThreadContext CompilerIsolateThread context) {
        // Runs inside the compilation isolate as the entry point, so garbage left by the
        // compilation is freed there before reuse.
        System.gc();
    }

    /**
     * Called on the compiler thread after its work ends; it does nothing unless isolates are
     * reused per thread.
     */
    void beforeCompilerThreadExit() {
        if (SubstrateEnterpriseOptions.shouldCompileInPerThreadReusedIsolates()) {
            // synchronized with isolate creation in beforeCompilation and with the shutdown hook
            synchronized (EnterpriseIsolateAwareTruffleCompiler.class) {
                CompilerIsolateThread context = PER_THREAD_ISOLATE_CONTEXT.get();
                // Cleared first, so a second call on this thread finds null and does nothing.
                PER_THREAD_ISOLATE_CONTEXT.set(Word.nullPointer());
                if (context.isNonNull()) {
                    IsolateShutdownThread isolateShutdownThread = PER_THREAD_SHUTDOWN_HOOK.get();
                    VMError.guarantee(isolateShutdownThread != null);
                    PER_THREAD_SHUTDOWN_HOOK.set(null);
                    // the shutdown hook might already have shut down the isolate
                    if (isolateShutdownThread.compilerIsolate.isNonNull()) {
                        isolateShutdownThread.compilerIsolate = Word.nullPointer();
                        compilerIsolateThreadShutdown(context);
                    }

                    try {
                        // Removed so the hook object and its isolate handle are not kept until VM
                        // exit.
                        Runtime.getRuntime().removeShutdownHook(isolateShutdownThread);
                    } catch (IllegalStateException e) {
                        // Shutdown hooks can't be removed while the VM is shutting down.
                    }
                    // Tear-down happens even if the hook already ran shutdown, since the hook only
                    // detaches.
                    Isolates.tearDownIsolate(context);
                }
            }
        }
    }

}
