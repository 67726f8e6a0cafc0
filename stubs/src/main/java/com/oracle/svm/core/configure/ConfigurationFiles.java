// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.configure;

import java.nio.file.Path;

public class ConfigurationFiles {

    public static Iterable<Path> findConfigurationFiles(String arg0) {
        return null;
    }
}
