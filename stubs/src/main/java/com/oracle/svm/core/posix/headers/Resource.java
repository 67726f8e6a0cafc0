// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.headers;

import org.graalvm.word.PointerBase;

/** Priorities and resource limits of sys/resource.h: C functions, bound only in a built image. */
public class Resource {
    /** struct rlimit */
    public interface rlimit extends PointerBase {
        long rlim_cur();

        void set_rlim_cur(long value);

        long rlim_max();

        void set_rlim_max(long value);
    }

    public static native int getpriority(int which, int who);

    public static native int setpriority(int which, int who, int prio);

    public static native int getrlimit(int resource, rlimit rlp);

    public static native int setrlimit(int resource, rlimit rlp);
}
