// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases;

/** The speculative optimizations a compilation may make. */
public final class OptimisticOptimizations {
    /** Every optimistic optimization allowed. */
    public static final OptimisticOptimizations ALL = new OptimisticOptimizations();

    /**
     * Holds no settings here, unlike the compiler's class, which records the enabled
     * optimizations.
     */
    private OptimisticOptimizations() {
    }
}
