// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.util;

/** Measures a step of the build of an image; the time taken is printed when the step ends. */
public class Timer {
    private final String imageName;
    private final String name;

    public Timer(String imageName, String name) {
        this.imageName = imageName;
        this.name = name;
    }

    public StopTimer start() {
        return new StopTimer(System.nanoTime());
    }

    /** A running measurement; closing it ends the step. */
    public final class StopTimer implements AutoCloseable {
        private final long start;

        StopTimer(long start) {
            this.start = start;
        }

        @Override
        public void close() {
            System.out.printf("[%s] %s: %d ms%n", imageName, name, (System.nanoTime() - start) / 1_000_000);
        }
    }
}
