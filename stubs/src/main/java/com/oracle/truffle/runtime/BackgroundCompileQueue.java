// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/** Runs compilations on compiler threads, which its thread factory makes. */
public class BackgroundCompileQueue {

    protected final OptimizedTruffleRuntime runtime;

    public BackgroundCompileQueue(OptimizedTruffleRuntime runtime) {
        this.runtime = runtime;
    }

    /** Makes daemon compiler threads named with the prefix, each with the given stack size. */
    protected ThreadFactory newThreadFactory(String threadNamePrefix, OptimizedCallTarget callTarget, long compilerThreadStackSize) {
        return new JoinableThreadFactory() {
            private final List<Thread> threads = new ArrayList<>();

            @Override
            public synchronized Thread newThread(Runnable r) {
                Thread thread = new Thread(null, r, threadNamePrefix + "-" + (threads.size() + 1), compilerThreadStackSize);
                thread.setDaemon(true);
                threads.add(thread);
                return thread;
            }

            @Override
            public boolean joinOtherThreads(long timeout, TimeUnit unit) throws InterruptedException {
                long deadline = System.nanoTime() + unit.toNanos(timeout);
                List<Thread> others;
                synchronized (this) {
                    others = new ArrayList<>(threads);
                }
                for (Thread thread : others) {
                    if (thread != Thread.currentThread()) {
                        long left = deadline - System.nanoTime();
                        if (left <= 0) {
                            return false;
                        }
                        thread.join(Math.max(1, TimeUnit.NANOSECONDS.toMillis(left)));
                        if (thread.isAlive()) {
                            return false;
                        }
                    }
                }
                return true;
            }
        };
    }

    /** A thread factory that can wait for the threads it made, other than the current one. */
    public interface JoinableThreadFactory extends ThreadFactory {

        boolean joinOtherThreads(long timeout, TimeUnit unit) throws InterruptedException;
    }
}
