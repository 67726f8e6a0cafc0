// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.loop;

public class DefaultLoopPolicies {

    public static class Options {
        public static final jdk.graal.compiler.options.OptionKey<Integer> LoopUnswitchMaxIncrease = new jdk.graal.compiler.options.OptionKey<>(500);
        public static final jdk.graal.compiler.options.OptionKey<Integer> LoopUnswitchTrivial = new jdk.graal.compiler.options.OptionKey<>(10);
        public static final jdk.graal.compiler.options.OptionKey<Double> LoopUnswitchFrequencyBoost = new jdk.graal.compiler.options.OptionKey<>(10.0);
        public static final jdk.graal.compiler.options.OptionKey<Double> DefaultLoopFrequency = new jdk.graal.compiler.options.OptionKey<>(100.0);
        public static final jdk.graal.compiler.options.OptionKey<Double> DefaultUnswitchFactor = new jdk.graal.compiler.options.OptionKey<>(0.5);
    }
}
