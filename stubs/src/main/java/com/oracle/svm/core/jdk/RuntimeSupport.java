// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.jdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Runs hooks when the image starts and stops. */
public class RuntimeSupport {
    private static final RuntimeSupport INSTANCE = new RuntimeSupport();

    /**
     * Hooks are kept here but never run.
     */
    private final List<Hook> initializationHooks = new CopyOnWriteArrayList<>();
    private final List<Hook> startupHooks = new CopyOnWriteArrayList<>();
    private final List<Hook> shutdownHooks = new CopyOnWriteArrayList<>();

    public static RuntimeSupport getRuntimeSupport() {
        return INSTANCE;
    }

    public void addInitializationHook(Hook hook) {
        initializationHooks.add(hook);
    }

    public void addStartupHook(Hook hook) {
        startupHooks.add(hook);
    }

    public void addShutdownHook(Hook hook) {
        shutdownHooks.add(hook);
    }

    /** Code run at start-up or shutdown of an isolate. */
    @FunctionalInterface
    public interface Hook {
        void execute(boolean isFirstIsolate);
    }
}
