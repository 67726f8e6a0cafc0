// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.option;

/** Where an option value was given: its default, the command line, or a configuration file. */
public record OptionOrigin(String name, boolean commandLineLike) {
    public static final OptionOrigin DEFAULT = new OptionOrigin("default", true);

    @Override
    public String toString() {
        return name;
    }
}
