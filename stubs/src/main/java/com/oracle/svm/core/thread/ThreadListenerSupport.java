// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.thread;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.nativeimage.ImageSingletons;

/** The thread listeners the image calls, registered while it is built. */
public class ThreadListenerSupport {
    private final List<ThreadListener> listeners = new ArrayList<>();

    /** The build's singleton, made when first asked for. */
    public static ThreadListenerSupport get() {
        if (!ImageSingletons.contains(ThreadListenerSupport.class)) {
            ImageSingletons.add(ThreadListenerSupport.class, new ThreadListenerSupport());
        }
        return ImageSingletons.lookup(ThreadListenerSupport.class);
    }

    public void register(ThreadListener listener) {
        listeners.add(listener);
    }
}
