// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.option;

import jdk.graal.compiler.options.OptionKey;

/** An option read when the image runs; its value at build time is the image's default. */
public class RuntimeOptionKey<T> extends OptionKey<T> {

    public enum RuntimeOptionKeyFlag {
        RelevantForCompilationIsolates,
        RegisterForIsolateArgumentParser,
        IsolateCreationOnly
    }

    public RuntimeOptionKey(T defaultValue, RuntimeOptionKeyFlag... flags) {
        super(defaultValue);
    }

    public T getValue() {
        return getValue(RuntimeOptionValues.singleton());
    }

    public boolean hasBeenSet() {
        return hasBeenSet(RuntimeOptionValues.singleton());
    }
}
