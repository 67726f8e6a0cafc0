// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.jfr;

/** An event kind of the flight recorder of the image. */
public final class JfrEvent {
    public static final JfrEvent ExecutionSample = new JfrEvent(1, "jdk.ExecutionSample");

    private final long id;
    private final String name;

    private JfrEvent(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }
}
