// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.option;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.UnmodifiableEconomicMap;
import org.graalvm.nativeimage.ImageSingletons;

import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.options.OptionValues;

/** The values of the build's options, as the builder's command line set them. */
public class HostedOptionValues extends OptionValues {

    public HostedOptionValues(UnmodifiableEconomicMap<OptionKey<?>, Object> values) {
        super(values);
    }

    /** The values themselves. */
    public OptionValues get() {
        return this;
    }

    /** The values the builder registered; before it has, no option is set and each has its default. */
    public static HostedOptionValues singleton() {
        if (ImageSingletons.contains(HostedOptionValues.class)) {
            return ImageSingletons.lookup(HostedOptionValues.class);
        }
        return new HostedOptionValues(EconomicMap.create());
    }
}
