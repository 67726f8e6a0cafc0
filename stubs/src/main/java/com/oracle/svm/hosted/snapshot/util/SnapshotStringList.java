// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.snapshot.util;

import java.util.Arrays;
import java.util.Iterator;

/** A list of strings of a fixed size in a layer snapshot. */
public class SnapshotStringList {
    private final String[] values;

    public SnapshotStringList(int size) {
        this.values = new String[size];
    }

    public static class Writer {
        private final SnapshotStringList list;

        public Writer(SnapshotStringList list) {
            this.list = list;
        }

        public void set(int index, String value) {
            list.values[index] = value;
        }
    }

    public static class Loader implements Iterable<String> {
        private final SnapshotStringList list;

        public Loader(SnapshotStringList list) {
            this.list = list;
        }

        @Override
        public Iterator<String> iterator() {
            return Arrays.asList(list.values).iterator();
        }
    }
}
