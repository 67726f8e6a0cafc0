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

    private final java.util.function.Consumer<RuntimeOptionKey<T>> validation;

    public RuntimeOptionKey(T defaultValue, RuntimeOptionKeyFlag... flags) {
        this(defaultValue, null, flags);
    }

    public RuntimeOptionKey(T defaultValue, java.util.function.Consumer<RuntimeOptionKey<T>> validation, RuntimeOptionKeyFlag... flags) {
        super(defaultValue);
        this.validation = validation;
    }

    public T getValue() {
        return getValue(RuntimeOptionValues.singleton());
    }

    /** Sets the value the image runs with, as an isolate argument gave it. */
    @SuppressWarnings("unchecked")
    public void update(T value) {
        update((org.graalvm.collections.EconomicMap<OptionKey<?>, Object>) RuntimeOptionValues.singleton().getMap(), value);
    }
}
