// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.jdk.resources;

public class ResourceStorageEntry {

    public void replaceData(byte[][] arg0) {
    }
}
