// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.headers;

import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.CCharPointerPointer;
import org.graalvm.nativeimage.c.type.CIntPointer;

import org.graalvm.word.PointerBase;
import org.graalvm.word.SignedWord;
import org.graalvm.word.UnsignedWord;

/** The C functions of unistd.h. */
public class Unistd {
    /**
     * Unlike the builder's class, where SEEK_SET and SEEK_CUR give the constants of unistd.h and
     * getpid, getegid, getpagesize and lseek call the C functions, each of these methods in this
     * stub throws UnsupportedOperationException when run on a JVM.
     */
    public static int SEEK_SET() {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }

    public static int SEEK_CUR() {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }

    public static int getpid() {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }

    public static int getegid() {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }

    public static int getpagesize() {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }

    public static SignedWord lseek(int fd, SignedWord offset, int whence) {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }

    /** The same functions, called without a thread state transition. */
    public static class NoTransitions {
        /**
         * The builder's versions call the C functions close, read, lseek and pread without a
         * thread state transition; in this stub each of them throws UnsupportedOperationException
         * instead.
         */
        public static int close(int fd) {
            throw new UnsupportedOperationException("C functions exist only in a built image");
        }

        public static SignedWord read(int fd, PointerBase buf, UnsignedWord nbytes) {
            throw new UnsupportedOperationException("C functions exist only in a built image");
        }

        public static SignedWord lseek(int fd, SignedWord offset, int whence) {
            throw new UnsupportedOperationException("C functions exist only in a built image");
        }

        public static SignedWord pread(int fd, PointerBase buf, UnsignedWord nbytes, long offset) {
            throw new UnsupportedOperationException("C functions exist only in a built image");
        }
    }

    public static native int geteuid();

    public static native int getgid();

    public static native int getuid();

    public static native int getppid();

    public static native int getpgrp();

    public static native int getpgid(int pid);

    public static native int setpgid(int pid, int pgid);

    public static native int setsid();

    public static native int setuid(int uid);

    public static native int setgid(int gid);

    public static native int seteuid(int euid);

    public static native int setegid(int egid);

    public static native int fork();

    public static native int isatty(int fd);

    public static native int close(int fd);

    public static native int dup(int fd);

    public static native int dup2(int fd, int fd2);

    public static native int fchown(int fd, int owner, int group);

    public static native int fsync(int fd);

    public static native int fdatasync(int fd);

    public static native int getdtablesize();

    public static native int daemon(int nochdir, int noclose);

    public static native long sysconf(int name);

    public static native int chown(CCharPointer path, int owner, int group);

    public static native int lchown(CCharPointer path, int owner, int group);

    public static native int link(CCharPointer oldpath, CCharPointer newpath);

    public static native int symlink(CCharPointer oldpath, CCharPointer newpath);

    public static native int rmdir(CCharPointer path);

    public static native int chdir(CCharPointer path);

    public static native int unlink(CCharPointer path);

    public static native int access(CCharPointer path, int mode);

    public static native int execv(CCharPointer path, CCharPointerPointer argv);

    public static native int execve(CCharPointer path, CCharPointerPointer argv, CCharPointerPointer envp);

    public static native CCharPointer getlogin();

    public static native CCharPointer crypt(CCharPointer key, CCharPointer salt);

    public static native CCharPointer getcwd(CCharPointer buf, UnsignedWord size);

    public static native SignedWord readlink(CCharPointer path, CCharPointer buf, UnsignedWord bufsiz);

    public static native int truncate(CCharPointer path, SignedWord length);

    public static native int ftruncate(int fd, long length);

    public static native int pipe(CIntPointer fds);

    public static native int getgroups(int size, CIntPointer list);

    public static native SignedWord read(int fd, PointerBase buf, UnsignedWord nbytes);

    public static native SignedWord write(int fd, PointerBase buf, UnsignedWord n);

    public static native SignedWord pread(int fd, PointerBase buf, UnsignedWord nbytes, long offset);

    public static native SignedWord pwrite(int fd, PointerBase buf, UnsignedWord n, long offset);

    public static native SignedWord recvmsg(int fd, PointerBase message, int flags);

    public static native SignedWord sendmsg(int fd, PointerBase message, int flags);
}
