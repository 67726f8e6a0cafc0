// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.home;

import java.nio.file.Path;

/** Finds the home folder of the running product: the folder named by the java.home property. */
public class HomeFinder {
    private static final HomeFinder INSTANCE = new HomeFinder();

    public static HomeFinder getInstance() {
        return INSTANCE;
    }

    public Path getHomeFolder() {
        return Path.of(System.getProperty("java.home"));
    }
}
