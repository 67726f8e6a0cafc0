// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common.spi;

/** A call from compiled code to a method outside it. */
public class ForeignCallDescriptor {
    /** Whether the call has side effects. */
    public enum CallSideEffect {
        NO_SIDE_EFFECT,
        HAS_SIDE_EFFECT
    }

    private final String name;
    private final CallSideEffect sideEffect;

    public ForeignCallDescriptor(String name, CallSideEffect sideEffect) {
        this.name = name;
        this.sideEffect = sideEffect;
    }

    public String getName() {
        return name;
    }
}
