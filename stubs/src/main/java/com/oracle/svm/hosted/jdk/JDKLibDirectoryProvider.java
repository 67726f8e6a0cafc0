// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.jdk;

import java.nio.file.Path;

/** Where the JDK's native libraries that the image links with are found. */
public interface JDKLibDirectoryProvider {
    Path getJDKLibDirectory();
}
