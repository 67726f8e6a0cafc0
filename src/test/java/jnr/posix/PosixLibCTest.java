/*
 * Checks that PosixLibC.signal installs a SIGWINCH handler that later receives the signal number
 * once the signal is raised.
 */
package jnr.posix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PosixLibCTest {

    @Test
    void signalInstallsTheHandlerWhichRunsWhenTheSignalArrives() throws InterruptedException {
        int winch = jnr.constants.platform.Signal.SIGWINCH.intValue();
        BlockingQueue<Integer> received = new ArrayBlockingQueue<>(4);
        // The test expects 0 from signal; the handler adds each delivered number to the queue.
        assertEquals(0, new PosixLibC().signal(winch, received::add));
        assertTrue(received.isEmpty());
        sun.misc.Signal.raise(new sun.misc.Signal("WINCH"));
        // Delivery is asynchronous, so poll waits up to ten seconds; a timeout yields null and
        // fails the comparison.
        assertEquals(winch, received.poll(10, TimeUnit.SECONDS));
    }
}
