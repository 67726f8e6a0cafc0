// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common;

import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.options.OptionValues;
import org.graalvm.collections.EconomicMap;

public class GraalOptions {
    /** Whether the compiler replaces String methods with its own code. */
    public static final OptionKey<Boolean> EmitStringSubstitutions = new OptionKey<>(true);
    public static final OptionKey<Boolean> PartialUnroll = new OptionKey<>(true);
    /** The least probability a profiled type needs to become a type check hint. */
    public static final OptionKey<Double> TypeCheckMinProfileHitProbability = new OptionKey<>(0.5);
    /** The most type check hints an instanceof tests before its full check. */
    public static final OptionKey<Integer> TypeCheckMaxHints = new OptionKey<>(2);
    public static final OptionKey<Boolean> OptReadElimination = new OptionKey<>(true);
    public static final OptionKey<Boolean> ConditionalElimination = new OptionKey<>(true);

    /** Whether the compiled graphs keep the source position of each node. */
    public static final OptionKey<Boolean> TrackNodeSourcePosition = new OptionKey<>(false);
    /** Code that the profile says was never run is removed. */
    public static final OptionKey<Boolean> RemoveNeverExecutedCode = new OptionKey<>(true);
    /**
     * Always false here, whatever the options; the compiler's is an option key read from them.
     */
    public static class VerifyPhases {
        public static boolean getValue(OptionValues arg0) { return false; }
    }

    public static final OptionKey<Boolean> LoopUnswitch = new OptionKey<>(true);
    /** How many times a loop may be unswitched. */
    public static final OptionKey<Integer> LoopMaxUnswitch = new OptionKey<>(1);
}
