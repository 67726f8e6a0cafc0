// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.c;

public class ProjectHeaderFile {

    public static class FallbackHeaderResolver {
    }

    public static class HeaderResolversRegistry {
    }
}
