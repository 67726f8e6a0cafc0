// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.c;

public class ProjectHeaderFile {

    /** The include form of a header file of the named project, relative to that project. */
    public static String resolve(String projectName, String headerFile) {
        return "\"" + projectName + "/" + headerFile + "\"";
    }

    /** The feature that registers the header resolvers a build falls back on. */
    public static class RegisterFallbackResolverFeature implements com.oracle.svm.core.feature.InternalFeature {
    }

    public static class FallbackHeaderResolver {
        public FallbackHeaderResolver() {
        }

        public FallbackHeaderResolver(String arg0) {
        }

    }

    public static class HeaderResolversRegistry {

        /**
         * Ignores the resolver in this stub; the builder's registers it.
         */
        public static void registerAdditionalResolver(Object arg0) {
        }
    }
}
