// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.pgo.profiles;

public class ProfilingImageHeapReason {
    public ProfilingImageHeapReason(int arg0, Object arg1, int arg2, String arg3, Object arg4) {
    }


    public int id() {
        return 0;
    }

    public int parentId() {
        return 0;
    }

    public String value() {
        return null;
    }

    public Object typeId() {
        return null;
    }
}
