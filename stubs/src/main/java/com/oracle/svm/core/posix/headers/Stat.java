// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.headers;

import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.word.PointerBase;

/** The file status functions of sys/stat.h: C functions, bound only in a built image. */
public class Stat {
    /** struct stat */
    public interface stat extends PointerBase {
        long st_dev();

        long st_ino();

        int st_mode();

        long st_nlink();

        int st_uid();

        int st_gid();

        long st_rdev();

        long st_size();

        long st_blksize();

        long st_blocks();

        long st_atime();

        long st_mtime();

        long st_ctime();
    }

    public static native int chmod(CCharPointer path, int mode);

    public static native int fchmod(int fd, int mode);

    public static native int lchmod(CCharPointer path, int mode);

    public static native int mkdir(CCharPointer path, int mode);

    public static native int mkfifo(CCharPointer path, int mode);

    public static native int umask(int mask);

    public static native int fstat(int fd, stat buf);

    public static native int lstat(CCharPointer path, stat buf);

    public static native int stat(CCharPointer path, stat buf);
}
