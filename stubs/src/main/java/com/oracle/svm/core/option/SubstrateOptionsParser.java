// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.option;

public class SubstrateOptionsParser {
    public static Object[] commandArgument(HostedOptionKey<String> arg0, String arg1) { return null; }

    /** The builder's argument that gives {@code option} the value: "+" or "-" switch a boolean on or off. */
    public static String commandArgument(jdk.graal.compiler.options.OptionKey<?> option, String value) {
        if (value.equals("+") || value.equals("-")) {
            return "-H:" + value + option.getName();
        }
        return "-H:" + option.getName() + "=" + value;
    }
}
