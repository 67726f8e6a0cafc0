// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.option;

import com.oracle.svm.core.option.HostedOptionKey;

public class SubstrateOptionsParser {

    public static String commandArgument(HostedOptionKey<Boolean> arg0, String arg1) {
        return null;
    }

    public static Object commandArgument(Object arg0, String arg1) {
        return null;
    }
}
