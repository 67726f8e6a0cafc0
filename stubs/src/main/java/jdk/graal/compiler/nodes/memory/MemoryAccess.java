// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.memory;

import org.graalvm.word.LocationIdentity;

/** A node that accesses memory at a location. */
public interface MemoryAccess {
    LocationIdentity getLocationIdentity();
}
