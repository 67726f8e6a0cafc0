// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

import org.graalvm.nativeimage.ImageSingletons;

import com.oracle.svm.core.option.RuntimeOptionKey;

public class IsolateArgumentParser {

    /** The options that isolate arguments carry, in the order of their indices. */
    protected RuntimeOptionKey<?>[] getOptions0() {
        return new RuntimeOptionKey<?>[0];
    }

    /** The index of the option among the isolate arguments of the installed parser. */
    public static int getOptionIndex(RuntimeOptionKey<?> key) {
        RuntimeOptionKey<?>[] options = ImageSingletons.lookup(IsolateArgumentParser.class).getOptions0();
        for (int i = 0; i < options.length; i++) {
            if (options[i] == key) {
                return i;
            }
        }
        throw new IllegalArgumentException("not an isolate argument: " + key);
    }
}
