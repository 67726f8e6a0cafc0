// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.configure;

import java.nio.file.Path;
import java.util.List;

public class ConfigurationFiles {

    public static final class Options {
        /** Unknown entries in a configuration file are errors rather than warnings. */
        public static final com.oracle.svm.core.option.HostedOptionKey<Boolean> StrictConfiguration = new com.oracle.svm.core.option.HostedOptionKey<>(false);
    }

    /** The configuration files of that name the image's class path holds; the start reads none. */
    public static Iterable<Path> findConfigurationFiles(String arg0) {
        return List.of();
    }
}
