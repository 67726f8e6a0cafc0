// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.headers;

import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.CCharPointerPointer;
import org.graalvm.word.PointerBase;

/** The group database of grp.h: C functions, bound only in a built image. */
public class Grp {
    /** struct group */
    public interface group extends PointerBase {
        CCharPointer gr_name();

        CCharPointer gr_passwd();

        int gr_gid();

        CCharPointerPointer gr_mem();
    }

    public static native void endgrent();

    public static native void setgrent();

    public static native group getgrent();

    public static native group getgrgid(int gid);

    public static native group getgrnam(CCharPointer name);
}
