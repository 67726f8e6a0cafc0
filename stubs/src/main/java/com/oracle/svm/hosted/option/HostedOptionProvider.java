// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.option;

import com.oracle.svm.core.option.HostedOptionValues;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.collections.UnmodifiableMapCursor;

import jdk.graal.compiler.options.OptionKey;

/** The options of the build as its command line applied them. */
public class HostedOptionProvider {

    /** Each option that is set, in the builder's form {@code -H:Name=value}. */
    public List<String> getAppliedArguments() {
        // Rebuilt from the option values; the builder returns the arguments as given.
        List<String> arguments = new ArrayList<>();
        UnmodifiableMapCursor<OptionKey<?>, Object> cursor = HostedOptionValues.singleton().getMap().getEntries();
        while (cursor.advance()) {
            arguments.add("-H:" + cursor.getKey().getName() + "=" + cursor.getValue());
        }
        return arguments;
    }
}
