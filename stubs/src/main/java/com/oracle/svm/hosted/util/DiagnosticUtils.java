// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.util;

import com.oracle.svm.hosted.ImageClassLoader;
import java.util.List;

public class DiagnosticUtils {
    public static List<String> getClassPath(ImageClassLoader arg0) { return null; }
    public static List<String> getModulePath(ImageClassLoader arg0) { return null; }
    public static List<String> getBuilderArguments(ImageClassLoader arg0) { return null; }
    public static List<String> getBuilderProperties() { return null; }
}
