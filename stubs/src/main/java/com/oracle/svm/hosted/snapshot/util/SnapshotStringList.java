// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.snapshot.util;

public class SnapshotStringList {

    public static class Writer {
    }
}
