// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.pgo.profiles;

public class PGOProfilesLookup {

    public static Object singletonOrNull() {
        return null;
    }

    public static class ProfiledValue {
    }
}
