// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.jdk;

import java.nio.file.Path;

/** The lib folder of the JDK the builder runs on. */
public class HostJDKLibDirectoryProvider implements JDKLibDirectoryProvider {

    @Override
    public Path getJDKLibDirectory() {
        return Path.of(System.getProperty("java.home"), "lib");
    }
}
