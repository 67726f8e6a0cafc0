/*
 * Truffle compiler that runs each compilation in a separate compilation isolate. By default it
 * creates a fresh isolate per compilation and tears it down afterwards. When the debug option for
 * per-thread reused isolates is on, it keeps one isolate per compiler thread in a thread local. In
 * reuse mode the isolate is ended either by releaseCompilerThread when the thread finishes or by a
 * JVM shutdown hook, whichever comes first. Both take the class lock and clear the hook's isolate
 * field, so the compiler shutdown runs only once. beforeCompilation and afterCompilation each read
 * the same option to pick matching paths.
 */
package com.oracle.svm.enterprise.truffle;

import com.oracle.svm.core.c.function.CEntryPointOptions;
import com.oracle.svm.core.threadlocal.FastThreadLocalFactory;
import com.oracle.svm.core.threadlocal.FastThreadLocalObject;
import com.oracle.svm.core.threadlocal.FastThreadLocalWord;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.DebugOptions;
import com.oracle.svm.graal.isolated.CompilerIsolateThread;
import com.oracle.svm.graal.isolated.IsolatedGraalUtils;
import com.oracle.svm.truffle.api.SubstrateTruffleCompiler;
import com.oracle.svm.truffle.isolated.IsolateAwareTruffleCompiler;

import org.graalvm.nativeimage.Isolate;
import org.graalvm.nativeimage.Isolates;
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.word.WordFactory;

/**
 * Isolate-based Truffle compiler that can keep one compilation isolate per compiler thread.
 */
public final class IsolatedTruffleCompiler extends IsolateAwareTruffleCompiler {
    /**
     * Per thread, the reused compilation isolate thread; a null word means none has been created
     * yet or it has been released.
     */
    private static final FastThreadLocalWord<CompilerIsolateThread> compilerThread = FastThreadLocalFactory.createWord();
    /**
     * Per thread, the shutdown hook registered for that thread's isolate, kept so
     * releaseCompilerThread can disarm and deregister it.
     */
    private static final FastThreadLocalObject<IsolateShutdownHook> shutdownHook = FastThreadLocalFactory.createObject(IsolateShutdownHook.class);

    public IsolatedTruffleCompiler(SubstrateTruffleCompiler truffleCompiler) {
        super(truffleCompiler);
    }

    @Override
    protected CompilerIsolateThread beforeCompilation() {
        CompilerIsolateThread isolate;
        if (DebugOptions.useCompileInPerThreadReusedIsolates()) {
            /*
             * The compilation isolate is created once per compiler thread and reused for later
             * compilations on the same thread.
             */
            synchronized (IsolatedTruffleCompiler.class) {
                // The class lock orders this with the shutdown hook's run and with
                // releaseCompilerThread, which change the same isolate state.
                isolate = compilerThread.get();
                if (isolate.isNull()) {
                    isolate = IsolatedGraalUtils.createCompilationIsolate();
                    compilerThread.set(isolate);
                    IsolateShutdownHook hook = new IsolateShutdownHook(Isolates.getIsolate(isolate));
                    // A thread with no isolate must also have no hook; a leftover hook means
                    // creation and release got out of step.
                    VMError.guarantee(shutdownHook.get() == null);
                    shutdownHook.set(hook);
                    try {
                        // addShutdownHook throws IllegalStateException once the VM is shutting
                        // down; the isolate is then still used, but no hook is registered for it.
                        Runtime.getRuntime().addShutdownHook(hook);
                    } catch (IllegalStateException ex) {
                        // The VM is already shutting down.
                    }
                }
            }
        } else {
            // Without reuse, a fresh isolate is created for every compilation and torn down in
            // afterCompilation.
            isolate = IsolatedGraalUtils.createCompilationIsolate();
        }
        return isolate;
    }

    /**
     * Shuts down the compiler of a reused compilation isolate when the VM exits.
     */
    private static final class IsolateShutdownHook extends Thread {
        /**
         * Not final, because whichever of run or releaseCompilerThread shuts the compiler down
         * first resets it to a null pointer under the class lock.
         */
        private Isolate isolate;

        private IsolateShutdownHook(Isolate isolate) {
            this.isolate = isolate;
        }

        @Override
        public void run() {
            synchronized (IsolatedTruffleCompiler.class) {
                if (isolate.isNonNull()) {
                    // The hook runs on its own thread, which must attach to the isolate to get a
                    // thread to call into it with.
                    CompilerIsolateThread thread = (CompilerIsolateThread) Isolates.attachCurrentThread(isolate);
                    // Cleared before the shutdown call, so releaseCompilerThread, entering the
                    // lock later, skips the compiler shutdown.
                    isolate = WordFactory.nullPointer();
                    compilerIsolateThreadShutdown(thread);
                    // Only detaches; the isolate itself is not torn down here.
                    Isolates.detachThread(thread);
                }
            }
            // The hook was created without a Runnable, so the inherited run does nothing.
            super.run();
        }
    }

    @Override
    protected void afterCompilation(CompilerIsolateThread isolateThread) {
        if (DebugOptions.useCompileInPerThreadReusedIsolates()) {
            // Reuse mode keeps the isolate and only triggers a garbage collection inside it.
            cleanAfterCompilation(isolateThread);
        } else {
            // Otherwise the compiler in the isolate is shut down before the isolate is torn down.
            compilerIsolateThreadShutdown(isolateThread);
            Isolates.tearDownIsolate(isolateThread);
        }
    }

    @Override
    protected void tearDownIsolateOnShutdown() {
        // Teardown is handled by afterCompilation, releaseCompilerThread and IsolateShutdownHook.
    }

    @CEntryPoint
    @CEntryPointOptions(include = CEntryPointOptions.NotIncludedAutomatically.class, publishAs = CEntryPointOptions.Publish.NotPublished)
    private static void cleanAfterCompilation(@SuppressWarnings("unused") @CEntryPoint.IsolateThreadContext CompilerIsolateThread isolateThread) {
        // Runs as an entry point in the compilation isolate, so it collects that isolate's heap,
        // not the caller's.
        System.gc();
    }

    /**
     * Called when a compiler thread finishes; tears down the compilation isolate associated with
     * that thread.
     */
    void releaseCompilerThread() {
        // Does nothing when isolates are not reused, since afterCompilation has already torn each
        // one down.
        if (DebugOptions.useCompileInPerThreadReusedIsolates()) {
            synchronized (IsolatedTruffleCompiler.class) {
                CompilerIsolateThread isolateThread = compilerThread.get();
                // Cleared first, so a second call on the same thread sees a null word and does
                // nothing.
                compilerThread.set(WordFactory.nullPointer());
                if (isolateThread.isNonNull()) {
                    IsolateShutdownHook hook = shutdownHook.get();
                    VMError.guarantee(hook != null);
                    shutdownHook.set(null);
                    // A null isolate means the shutdown hook already shut the compiler down; the
                    // isolate is still torn down below.
                    if (hook.isolate.isNonNull()) {
                        hook.isolate = WordFactory.nullPointer();
                        compilerIsolateThreadShutdown(isolateThread);
                    }
                    try {
                        // removeShutdownHook throws IllegalStateException once the VM is shutting
                        // down; teardown proceeds regardless.
                        Runtime.getRuntime().removeShutdownHook(hook);
                    } catch (IllegalStateException ex) {
                        // The VM is already shutting down.
                    }
                    Isolates.tearDownIsolate(isolateThread);
                }
            }
        }
    }
}
