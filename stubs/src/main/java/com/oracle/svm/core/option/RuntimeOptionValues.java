// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.option;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.UnmodifiableEconomicMap;
import org.graalvm.nativeimage.ImageSingletons;

import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.options.OptionValues;

/** The values of the options read when the image runs. */
public class RuntimeOptionValues extends OptionValues {

    public RuntimeOptionValues(UnmodifiableEconomicMap<OptionKey<?>, Object> values) {
        super(values);
    }

    /** The values registered for the image; before that, each option has its default. */
    public static RuntimeOptionValues singleton() {
        if (ImageSingletons.contains(RuntimeOptionValues.class)) {
            return ImageSingletons.lookup(RuntimeOptionValues.class);
        }
        return new RuntimeOptionValues(EconomicMap.create());
    }

    /** These values, as the compiler's option values. */
    public jdk.graal.compiler.options.OptionValues get() {
        return this;
    }
}
