// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.c;

public class ProjectHeaderFile {

    public static class FallbackHeaderResolver {
        public FallbackHeaderResolver() {
        }

        public FallbackHeaderResolver(String arg0) {
        }

    }

    public static class HeaderResolversRegistry {

        public static void registerAdditionalResolver(Object arg0) {
        }
    }
}
