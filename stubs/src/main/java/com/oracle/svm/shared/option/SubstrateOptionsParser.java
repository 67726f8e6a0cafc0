// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.option;

import com.oracle.svm.core.option.HostedOptionKey;

public class SubstrateOptionsParser {

    public static String commandArgument(HostedOptionKey<Boolean> arg0, String arg1) {
        return com.oracle.svm.core.option.SubstrateOptionsParser.commandArgument(arg0, arg1);
    }

    /** The builder's argument that gives the option the value. */
    public static String commandArgument(Object arg0, String arg1) {
        return com.oracle.svm.core.option.SubstrateOptionsParser.commandArgument((jdk.graal.compiler.options.OptionKey<?>) arg0, arg1);
    }
}
