// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.vm.ci.meta.JavaKind;

import org.graalvm.word.LocationIdentity;

/** A location of memory known by its name. */
public final class NamedLocationIdentity extends LocationIdentity {
    /** Memory outside the Java heap. */
    public static final LocationIdentity OFF_HEAP_LOCATION = mutable("OFF_HEAP_LOCATION");

    private final String name;
    private final boolean immutable;

    private NamedLocationIdentity(String name, boolean immutable) {
        this.name = name;
        this.immutable = immutable;
    }

    /** A location whose memory may change. */
    public static NamedLocationIdentity mutable(String name) {
        return new NamedLocationIdentity(name, false);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Null here; Graal gives one location for each element kind.
     */
    public static LocationIdentity getArrayLocation(JavaKind arg0) {
        return null;
    }

    public static LocationIdentity ARRAY_LENGTH_LOCATION;
}
