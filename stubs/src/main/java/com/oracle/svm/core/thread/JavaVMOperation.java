// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.thread;

/** An operation that runs while the other threads of the image wait. */
public abstract class JavaVMOperation extends VMOperation {
    private final String name;
    private final SystemEffect systemEffect;

    protected JavaVMOperation(String name, SystemEffect systemEffect) {
        this.name = name;
        this.systemEffect = systemEffect;
    }

    protected abstract void operate();

    /** Runs the operation; there are no other threads of the image to stop outside a built image. */
    public void enqueue() {
        operate();
    }
}
