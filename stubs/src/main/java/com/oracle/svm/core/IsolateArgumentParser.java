// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

import org.graalvm.nativeimage.ImageSingletons;

import com.oracle.svm.core.option.RuntimeOptionKey;

public class IsolateArgumentParser {
    /** The default value of each isolate argument, by the index of its option: a C array of longs in the image. */
    protected static final com.oracle.svm.core.c.CGlobalData<org.graalvm.nativeimage.c.type.CLongPointer> DEFAULT_VALUES = com.oracle.svm.core.c.CGlobalDataFactory.createBytes(() -> new byte[0]);

    /** The arguments of the isolate being created, as {@link #initialize} took them. */
    private IsolateArguments arguments;

    /** Takes the arguments of the isolate being created, before they are parsed. */
    protected void initialize(IsolateArguments args, com.oracle.svm.core.c.function.CEntryPointCreateIsolateParameters params) {
        this.arguments = args;
    }

    protected long getLongOptionValue(int index) {
        return IsolateArgumentAccess.readLong(arguments, index);
    }

    protected org.graalvm.nativeimage.c.type.CCharPointer getCCharPointerOptionValue(int index) {
        return IsolateArgumentAccess.readCCharPointer(arguments, index);
    }

    /** Copies the parsed values of the options to the run-time options; the base options' copying is the builder's. */
    public void copyToRuntimeOptions() {
    }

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
