// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.headers;

import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.word.PointerBase;

/** The time of day of sys/time.h: C functions, bound only in a built image. */
public class Time {
    /** struct timeval */
    public interface timeval extends PointerBase {
        void set_tv_sec(long value);

        void set_tv_usec(long value);

        long tv_sec();

        long tv_usec();
    }

    public static native int gettimeofday(timeval tv, PointerBase tz);

    public static native int utimes(CCharPointer path, timeval times);
}
