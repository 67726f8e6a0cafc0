// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.memory;

import org.graalvm.word.LocationIdentity;

/** A node that changes memory at one location. */
public interface SingleMemoryKill {
    LocationIdentity getKilledLocationIdentity();
}
