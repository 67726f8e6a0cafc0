// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.jdk.resources;

/** The stored contents of one resource. */
public class ResourceStorageEntry extends ResourceStorageEntryBase {
    private byte[][] data;

    public ResourceStorageEntry(byte[][] data) {
        this.data = data;
    }

    public void replaceData(byte[][] newData) {
        this.data = newData;
    }

    public void replaceData(byte[] newData) {
        this.data = new byte[][]{newData};
    }
}
