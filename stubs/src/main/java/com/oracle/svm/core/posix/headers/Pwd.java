// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.headers;

import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.word.PointerBase;

/** The user database of pwd.h: C functions, bound only in a built image. */
public class Pwd {
    /** struct passwd */
    public interface passwd extends PointerBase {
        CCharPointer pw_name();

        CCharPointer pw_passwd();

        int pw_uid();

        int pw_gid();

        CCharPointer pw_gecos();

        CCharPointer pw_dir();

        CCharPointer pw_shell();
    }

    public static native void setpwent();

    public static native passwd getpwent();

    public static native passwd getpwnam(CCharPointer name);

    public static native passwd getpwuid(int uid);
}
