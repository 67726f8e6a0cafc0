// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.headers;

import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.CCharPointerPointer;
import org.graalvm.nativeimage.c.type.CShortPointer;
import org.graalvm.word.PointerBase;

/** Process creation of spawn.h: C functions, bound only in a built image. */
public class Spawn {
    /** pid_t * */
    public interface pid_tPointer extends PointerBase {
        void write(int value);
    }

    /** posix_spawn_file_actions_t * */
    public interface posix_spawn_file_actions_t extends PointerBase {
    }

    /** posix_spawnattr_t * */
    public interface posix_spawnattr_t extends PointerBase {
    }

    public static native int posix_spawn(pid_tPointer pid, CCharPointer path, posix_spawn_file_actions_t fileActions, posix_spawnattr_t attrp, CCharPointerPointer argv, CCharPointerPointer envp);

    public static native int posix_spawnp(pid_tPointer pid, CCharPointer file, posix_spawn_file_actions_t fileActions, posix_spawnattr_t attrp, CCharPointerPointer argv, CCharPointerPointer envp);

    public static native int posix_spawn_file_actions_addclose(posix_spawn_file_actions_t fileActions, int fd);

    public static native int posix_spawn_file_actions_adddup2(posix_spawn_file_actions_t fileActions, int fd, int newfd);

    public static native int posix_spawn_file_actions_addopen(posix_spawn_file_actions_t fileActions, int fd, CCharPointer path, int oflag, int mode);

    public static native int posix_spawn_file_actions_destroy(posix_spawn_file_actions_t fileActions);

    public static native int posix_spawn_file_actions_init(posix_spawn_file_actions_t fileActions);

    public static native int posix_spawnattr_destroy(posix_spawnattr_t attr);

    public static native int posix_spawnattr_init(posix_spawnattr_t attr);

    public static native int posix_spawnattr_getflags(posix_spawnattr_t attr, CShortPointer flags);

    public static native int posix_spawnattr_setflags(posix_spawnattr_t attr, short flags);

    public static native int posix_spawnattr_getpgroup(posix_spawnattr_t attr, pid_tPointer pgroup);

    public static native int posix_spawnattr_setpgroup(posix_spawnattr_t attr, int pgroup);

    public static native int posix_spawnattr_getsigdefault(posix_spawnattr_t attr, Signal.sigset_tPointer sigdefault);

    public static native int posix_spawnattr_setsigdefault(posix_spawnattr_t attr, Signal.sigset_tPointer sigdefault);

    public static native int posix_spawnattr_getsigmask(posix_spawnattr_t attr, Signal.sigset_tPointer sigmask);

    public static native int posix_spawnattr_setsigmask(posix_spawnattr_t attr, Signal.sigset_tPointer sigmask);
}
