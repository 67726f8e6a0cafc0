/*
 * Maps the jnr-posix C library interface onto GraalVM native image header bindings, so each POSIX
 * call goes straight to the platform libc. Most methods follow one path: Java arguments are put
 * into native form for the call only, then the binding is called, and raw results are copied back
 * into Java objects such as FileStat, RLimit, NativeGroup or by-reference holders. Strings become
 * temporary C strings, arrays are pinned so the collector cannot move them, jnr Pointers become
 * raw addresses, and structs are allocated on the caller's stack. These native resources are
 * opened in try-with-resources blocks and released before the method returns, so no address handed
 * to libc may be kept after the call. The private helpers fillStat, NativeGroupImpl and
 * ByRefWriter serve the stat, group and spawn calls.
 */
package jnr.posix;

import com.oracle.svm.core.LibCHelper;
import com.oracle.svm.core.headers.Errno;
import com.oracle.svm.core.heap.PinnedBuffer;
import com.oracle.svm.core.posix.PosixUtils;
import com.oracle.svm.core.posix.headers.Fcntl;
import com.oracle.svm.core.posix.headers.File;
import com.oracle.svm.core.posix.headers.Grp;
import com.oracle.svm.core.posix.headers.Langinfo;
import com.oracle.svm.core.posix.headers.Pwd;
import com.oracle.svm.core.posix.headers.Resource;
import com.oracle.svm.core.posix.headers.Signal;
import com.oracle.svm.core.posix.headers.Socket;
import com.oracle.svm.core.posix.headers.Spawn;
import com.oracle.svm.core.posix.headers.Stat;
import com.oracle.svm.core.posix.headers.Stdio;
import com.oracle.svm.core.posix.headers.Stdlib;
import com.oracle.svm.core.posix.headers.Syscall;
import com.oracle.svm.core.posix.headers.Time;
import com.oracle.svm.core.posix.headers.Unistd;
import com.oracle.svm.core.posix.headers.Wait;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.jnr.NativeAddress;
import com.oracle.svm.jnr.NativeMemoryUtil;
import com.oracle.svm.jnr.ffi.SubstratePointer;
import com.oracle.svm.jnr.ffi.SubstrateRuntime;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import jnr.constants.platform.Sysconf;
import jnr.ffi.Pointer;
import jnr.ffi.Variable;
import jnr.ffi.byref.ByReference;
import jnr.ffi.byref.NumberByReference;
import jnr.ffi.byref.ShortByReference;

import org.graalvm.nativeimage.PinnedObject;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.CIntPointer;
import org.graalvm.nativeimage.c.type.CShortPointer;
import org.graalvm.nativeimage.c.type.CTypeConversion;
import org.graalvm.word.WordFactory;

/**
 * Implementation of {@link LibC} based on {@link com.oracle.svm.core.posix} package.
 */
public final class PosixLibC implements LibC, UnixLibC {

    @Override
    public int getpid() {
        return Unistd.getpid();
    }

    @Override
    public int chmod(CharSequence filename, int mode) {
        // toCString makes a NUL-terminated copy of the Java text in native memory, and the holder
        // frees it when the try block closes. The pointer is therefore valid only for the chmod
        // call itself.
        try (CTypeConversion.CCharPointerHolder filenamePin = CTypeConversion.toCString(filename)) {
            return Stat.chmod(filenamePin.get(), mode);
        }
    }

    @Override
    public int chown(CharSequence filename, int owner, int group) {
        try (CTypeConversion.CCharPointerHolder filenamePin = CTypeConversion.toCString(filename)) {
            return Unistd.chown(filenamePin.get(), owner, group);
        }
    }

    @Override
    public int close(int filedes) {
        return Unistd.close(filedes);
    }

    @Override
    public int endgrent() {
        // The native endgrent has no result, so 0 is reported as success to fit the int-returning
        // interface.
        Grp.endgrent();
        return 0;
    }

    @Override
    public int setgrent() {
        // The native setgrent has no result either, so 0 is returned after it rewinds the group
        // database.
        Grp.setgrent();
        return 0;
    }

    @Override
    public int execv(CharSequence filename, CharSequence[] argv) {
        // The path and the argument vector are both converted before the call. On success execv
        // does not return, so the holders are closed and a result returned only when the new
        // program could not be started.
        try (CTypeConversion.CCharPointerHolder filenamePin = CTypeConversion.toCString(filename);
             CTypeConversion.CCharPointerPointerHolder argvPin = CTypeConversion.toCStrings(argv)) {
            return Unistd.execv(filenamePin.get(), argvPin.get());
        }
    }

    @Override
    public int execve(CharSequence filename, CharSequence[] argv, CharSequence[] envp) {
        // envp goes through the same string-array conversion as argv, so the new program gets
        // exactly the given entries rather than the current environment.
        try (CTypeConversion.CCharPointerHolder filenamePin = CTypeConversion.toCString(filename);
             CTypeConversion.CCharPointerPointerHolder argvPin = CTypeConversion.toCStrings(argv);
             CTypeConversion.CCharPointerPointerHolder envpPin = CTypeConversion.toCStrings(envp)) {
            return Unistd.execve(filenamePin.get(), argvPin.get(), envpPin.get());
        }
    }

    @Override
    public int fork() {
        // The native fork returns the child's pid in the parent and 0 in the child, and both
        // processes continue from this return.
        return Unistd.fork();
    }

    @Override
    public int fstat(int filedes, FileStat stat) {
        // The native stat struct lives in this method's stack frame, so fillStat must copy it into
        // the Java FileStat before the method returns. Reading it later would touch a dead frame.
        Stat.stat nativeStat = StackValue.get(Stat.stat.class);
        int errorCode = Stat.fstat(filedes, nativeStat);
        // The copy is made whatever errorCode holds; callers decide from the returned value
        // whether the fields mean anything.
        fillStat(stat, nativeStat);
        return errorCode;
    }

    @Override
    public int fstat64(int filedes, FileStat stat) {
        // Shares fstat's code path; no separate 64-bit struct is used here.
        return fstat(filedes, stat);
    }

    @Override
    public int getegid() {
        return Unistd.getegid();
    }

    @Override
    public String getenv(CharSequence name) {
        try (CTypeConversion.CCharPointerHolder namePin = CTypeConversion.toCString(name)) {
            // getenv gives a null C pointer when the variable is unset, and toJavaString turns
            // that into a Java null.
            return CTypeConversion.toJavaString(Stdlib.getenv(namePin.get()));
        }
    }

    @Override
    public int geteuid() {
        return Unistd.geteuid();
    }

    @Override
    public int getgid() {
        return Unistd.getgid();
    }

    @Override
    public NativeGroup getgrent() {
        // fromGroup copies every field out of the native record, because getgrent hands back
        // storage that later group calls may overwrite. A null record marks the end of the
        // enumeration.
        return NativeGroupImpl.fromGroup(Grp.getgrent());
    }

    @Override
    public NativeGroup getgrgid(int gid) {
        return NativeGroupImpl.fromGroup(Grp.getgrgid(gid));
    }

    @Override
    public NativeGroup getgrnam(CharSequence name) {
        try (CTypeConversion.CCharPointerHolder namePin = CTypeConversion.toCString(name)) {
            return NativeGroupImpl.fromGroup(Grp.getgrnam(namePin.get()));
        }
    }

    @Override
    public String getlogin() {
        // getlogin may return a null pointer when no login name is known, and that becomes null
        // here.
        return CTypeConversion.toJavaString(Unistd.getlogin());
    }

    @Override
    public int getpgid() {
        // pid 0 asks for the process group of the calling process.
        return Unistd.getpgid(0);
    }

    @Override
    public int getpgid(int pid) {
        return Unistd.getpgid(pid);
    }

    @Override
    public int getpgrp() {
        return Unistd.getpgrp();
    }

    @Override
    public int getppid() {
        return Unistd.getppid();
    }

    @Override
    public int getpriority(int which, int who) {
        // getpriority can legitimately return -1, so -1 on its own does not signal an error.
        return Resource.getpriority(which, who);
    }

    @Override
    public NativePasswd getpwent() {
        Pwd.passwd pwd = Pwd.getpwent();
        // A null native record, meaning no further entry, maps to Java null; otherwise a
        // NativePasswdImpl is built from the record.
        return pwd.isNull() ? null : new NativePasswdImpl(pwd);
    }

    @Override
    public NativePasswd getpwnam(CharSequence name) {
        try (CTypeConversion.CCharPointerHolder namePin = CTypeConversion.toCString(name)) {
            Pwd.passwd pwd = Pwd.getpwnam(namePin.get());
            return pwd.isNull() ? null : new NativePasswdImpl(pwd);
        }
    }

    @Override
    public NativePasswd getpwuid(int uid) {
        Pwd.passwd pwd = Pwd.getpwuid(uid);
        return pwd.isNull() ? null : new NativePasswdImpl(pwd);
    }

    @Override
    public int getuid() {
        return Unistd.getuid();
    }

    @Override
    public int isatty(int filedes) {
        return Unistd.isatty(filedes);
    }

    @Override
    public int kill(int pid, int sig) {
        // sig 0 sends no signal and only checks that pid exists and may be signalled by this
        // process.
        return Signal.kill(pid, sig);
    }

    @Override
    public int lchmod(CharSequence filename, int mode) {
        try (CTypeConversion.CCharPointerHolder filenamePin = CTypeConversion.toCString(filename)) {
            return Stat.lchmod(filenamePin.get(), mode);
        }
    }

    @Override
    public int lchown(CharSequence filename, int owner, int group) {
        try (CTypeConversion.CCharPointerHolder filenamePin = CTypeConversion.toCString(filename)) {
            return Unistd.lchown(filenamePin.get(), owner, group);
        }
    }

    @Override
    public int link(CharSequence oldname, CharSequence newname) {
        // Both C strings stay alive until the try block ends, and the resources close in reverse
        // order, newname first.
        try (CTypeConversion.CCharPointerHolder oldnamePin = CTypeConversion.toCString(oldname);
             CTypeConversion.CCharPointerHolder newnamePin = CTypeConversion.toCString(newname)) {
            return Unistd.link(oldnamePin.get(), newnamePin.get());
        }
    }

    @Override
    public int lstat(CharSequence path, FileStat stat) {
        Stat.stat nativeStat = StackValue.get(Stat.stat.class);
        try (CTypeConversion.CCharPointerHolder pathPin = CTypeConversion.toCString(path)) {
            // lstat reports on a symbolic link itself rather than on its target, and that is the
            // difference from stat below.
            int errorCode = Stat.lstat(pathPin.get(), nativeStat);
            fillStat(stat, nativeStat);
            return errorCode;
        }
    }

    @Override
    public int lstat64(CharSequence path, FileStat stat) {
        return lstat(path, stat);
    }

    @Override
    public int mkdir(CharSequence path, int mode) {
        try (CTypeConversion.CCharPointerHolder pathPin = CTypeConversion.toCString(path)) {
            return Stat.mkdir(pathPin.get(), mode);
        }
    }

    @Override
    public int readlink(CharSequence path, ByteBuffer buf, int bufsiz) {
        // The ByteBuffer is pinned for the call so its memory stays at a fixed address. readlink
        // writes at most bufsiz bytes at the address addressOfBuffer gives, and it does not append
        // a NUL.
        try (CTypeConversion.CCharPointerHolder pathPin = CTypeConversion.toCString(path.toString());
             PinnedBuffer bufPin = PinnedBuffer.open(buf)) {
            CCharPointer bufAddress = (CCharPointer) NativeMemoryUtil.addressOfBuffer(bufPin);
            // The ssize_t result is narrowed to int: it is the number of bytes written, or -1 on
            // failure. Example: a link whose target is /tmp, read with bufsiz 64, yields 4.
            return (int) Unistd.readlink(pathPin.get(), bufAddress, WordFactory.unsigned(bufsiz)).rawValue();
        }
    }

    @Override
    public int rmdir(CharSequence pathname) {
        try (CTypeConversion.CCharPointerHolder pathnamePin = CTypeConversion.toCString(pathname)) {
            return Unistd.rmdir(pathnamePin.get());
        }
    }

    @Override
    public int setegid(int egid) {
        return Unistd.setegid(egid);
    }

    @Override
    public int setenv(CharSequence name, CharSequence value, int overwrite) {
        try (CTypeConversion.CCharPointerHolder namePin = CTypeConversion.toCString(name);
             CTypeConversion.CCharPointerHolder valuePin = CTypeConversion.toCString(value)) {
            // overwrite keeps setenv's meaning: 0 keeps an existing value, and any other value
            // replaces it.
            return Stdlib.setenv(namePin.get(), valuePin.get(), overwrite);
        }
    }

    @Override
    public int seteuid(int euid) {
        return Unistd.seteuid(euid);
    }

    @Override
    public int setgid(int gid) {
        return Unistd.setgid(gid);
    }

    @Override
    public int setpgid(int pid, int pgid) {
        return Unistd.setpgid(pid, pgid);
    }

    @Override
    public int setpgrp(int pid, int pgid) {
        return setpgid(pid, pgid);
    }

    @Override
    public int setpriority(int which, int who, int prio) {
        return Resource.setpriority(which, who, prio);
    }

    @Override
    public int setpwent() {
        // setpwent has no result, so 0 is returned once the passwd database is rewound.
        Pwd.setpwent();
        return 0;
    }

    @Override
    public int endpwent() {
        return setpwent();
    }

    @Override
    public int setsid() {
        return Unistd.setsid();
    }

    @Override
    public int setuid(int uid) {
        return Unistd.setuid(uid);
    }

    /**
     * Installs the handler through the JDK's signal dispatch, which calls it with signum each time
     * the signal arrives; a signal that cannot be handled returns -1.
     */
    @Override
    public long signal(int signum, LibCSignalHandler handler) {
        try {
            // The jnr constant name carries a SIG prefix that sun.misc.Signal does not accept, so
            // substring(3) strips it, turning SIGINT into INT. The lambda ignores the
            // sun.misc.Signal it receives and passes the original signum to the handler.
            sun.misc.Signal.handle(new sun.misc.Signal(jnr.constants.platform.Signal.valueOf(signum).name().substring(3)), s -> handler.signal(signum));
            return 0;
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    @Override
    public int stat(CharSequence path, FileStat stat) {
        Stat.stat nativeStat = StackValue.get(Stat.stat.class);
        try (CTypeConversion.CCharPointerHolder pathPin = CTypeConversion.toCString(path)) {
            int errorCode = Stat.stat(pathPin.get(), nativeStat);
            fillStat(stat, nativeStat);
            return errorCode;
        }
    }

    @Override
    public int stat64(CharSequence path, FileStat stat) {
        return stat(path, stat);
    }

    @Override
    public int symlink(CharSequence oldpath, CharSequence newpath) {
        try (CTypeConversion.CCharPointerHolder oldpathPin = CTypeConversion.toCString(oldpath);
             CTypeConversion.CCharPointerHolder newpathPin = CTypeConversion.toCString(newpath)) {
            return Unistd.symlink(oldpathPin.get(), newpathPin.get());
        }
    }

    @Override
    public long sysconf(Sysconf name) {
        // The Sysconf enum constant is turned into the platform's numeric name with intValue
        // before the call.
        return Unistd.sysconf(name.intValue());
    }

    @Override
    public long times(NativeTimes tms) {
        throw VMError.shouldNotReachHere("Implemented in POSIX.times(), do not call this method directly.");
    }

    @Override
    public int umask(int cmask) {
        // umask always succeeds and returns the previous mask. For example, umask(022) after a
        // mask of 077 returns 077.
        return Stat.umask(cmask);
    }

    @Override
    public int unsetenv(CharSequence name) {
        try (CTypeConversion.CCharPointerHolder namePin = CTypeConversion.toCString(name)) {
            return Stdlib.unsetenv(namePin.get());
        }
    }

    @Override
    public int utimes(CharSequence path, Timeval[] timevals) {
        throw VMError.shouldNotReachHere("Implemented in POSIX.utimes(), do not call this method directly.");
    }

    @Override
    public int futimes(int fd, Timeval[] timevals) {
        throw VMError.shouldNotReachHere("Implemented in POSIX.futimes(), do not call this method directly.");
    }

    @Override
    public int lutimes(CharSequence path, Timeval[] timevals) {
        throw VMError.shouldNotReachHere("Implemented in POSIX.lutimes(), do not call this method directly.");
    }

    @Override
    public int wait(int[] stat_loc) {
        // The status array is pinned and its first element's address is passed, so wait writes the
        // child's status into stat_loc[0]. The array must have at least one element.
        try (PinnedObject stat_locPin = PinnedObject.create(stat_loc)) {
            return Wait.wait((CIntPointer) stat_locPin.addressOfArrayElement(0));
        }
    }

    @Override
    public int chdir(CharSequence path) {
        try (CTypeConversion.CCharPointerHolder pathPin = CTypeConversion.toCString(path)) {
            return Unistd.chdir(pathPin.get());
        }
    }

    @Override
    public int flock(int filedes, int operation) {
        return File.flock(filedes, operation);
    }

    @Override
    public int dup(int filedes) {
        return Unistd.dup(filedes);
    }

    @Override
    public int dup2(int filedes, int filedes2) {
        // If filedes2 is already open it is closed first. When both descriptors are equal, dup2
        // returns filedes2 without changing anything.
        return Unistd.dup2(filedes, filedes2);
    }

    @Override
    public int fchmod(int filedes, int mode) {
        return Stat.fchmod(filedes, mode);
    }

    @Override
    public int fchown(int filedes, int owner, int group) {
        return Unistd.fchown(filedes, owner, group);
    }

    @Override
    public int fcntl(int filedes, int cmd) {
        return Fcntl.fcntl(filedes, cmd);
    }

    @Override
    public int fcntl(int filedes, int cmd, int arg) {
        return Fcntl.fcntl(filedes, cmd, arg);
    }

    @Override
    public int fcntl(int filedes, int cmd, Pointer arg) {
        return Fcntl.fcntl(filedes, cmd, (com.oracle.svm.core.posix.headers.Fcntl.flock) arg);
    }

    @Override
    public int fcntl(int fd, int cmd, int... args) {
        // Always throws, whatever args holds; the fixed-arity overloads above are the ones that
        // reach the native fcntl.
        throw VMError.shouldNotReachHere("Vararg parameters are not supported by JNR");
    }

    @Override
    public int fdatasync(int fd) {
        return Unistd.fdatasync(fd);
    }

    @Override
    public int fsync(int fd) {
        return Unistd.fsync(fd);
    }

    @Override
    public int ftruncate(int filedes, long size) {
        return Unistd.ftruncate(filedes, size);
    }

    @Override
    public long getcwd(byte[] buf, int size) {
        try (PinnedObject bufPin = PinnedObject.create(buf)) {
            // getcwd returns the buffer address on success and a null pointer on failure, so the
            // result is either the pinned array's address or 0. Callers can only test it against
            // 0, since the address is stale once the array unpins.
            return Unistd.getcwd((CCharPointer) bufPin.addressOfArrayElement(0), WordFactory.unsigned(size)).rawValue();
        }
    }

    @Override
    public int getdtablesize() {
        return Unistd.getdtablesize();
    }

    @Override
    public long lseek(int filedes, long offset, int whence) {
        // The offset is passed as a signed word to match off_t, so a negative offset such as -10
        // with SEEK_END moves backwards. The new position, or -1, comes back as a long.
        return Unistd.lseek(filedes, WordFactory.signed(offset), whence).rawValue();
    }

    @Override
    public int open(CharSequence pathname, int flags, int mode) {
        try (CTypeConversion.CCharPointerHolder pathnamePin = CTypeConversion.toCString(pathname)) {
            // mode only matters when flags include O_CREAT. The native open returns the new
            // descriptor or -1.
            return Fcntl.open(pathnamePin.get(), flags, mode);
        }
    }

    @Override
    public int pipe(int[] filedes) {
        try (PinnedObject filedesPin = PinnedObject.create(filedes)) {
            // pipe writes two descriptors, the read end into filedes[0] and the write end into
            // filedes[1], so the array needs at least two elements.
            return Unistd.pipe((CIntPointer) filedesPin.addressOfArrayElement(0));
        }
    }

    @Override
    public int pread(int fd, byte[] buf, int count, int offset) {
        try (PinnedObject bufPin = PinnedObject.create(buf)) {
            // Reads up to count bytes at the given file offset into buf from index 0, without
            // moving the descriptor's own offset. count is passed as an unsigned size, and the
            // byte count or -1 is narrowed to int.
            return (int) Unistd.pread(fd, bufPin.addressOfArrayElement(0), WordFactory.unsigned(count), offset).rawValue();
        }
    }

    @Override
    public long pread(int fd, byte[] buf, long count, long offset) {
        try (PinnedObject bufPin = PinnedObject.create(buf)) {
            // Same call as the int overload, but the full 64-bit result is kept.
            return Unistd.pread(fd, bufPin.addressOfArrayElement(0), WordFactory.unsigned(count), offset).rawValue();
        }
    }

    @Override
    public int pread(int fd, ByteBuffer buf, int count, int offset) {
        try (PinnedBuffer bufPin = PinnedBuffer.open(buf)) {
            // The buffer is pinned for the duration of the call, and its address comes from
            // NativeMemoryUtil.addressOfBuffer; the pin is released when the block closes.
            return (int) Unistd.pread(fd, NativeMemoryUtil.addressOfBuffer(bufPin), WordFactory.unsigned(count), offset).rawValue();
        }
    }

    @Override
    public long pread(int fd, ByteBuffer buf, long count, long offset) {
        try (PinnedBuffer bufPin = PinnedBuffer.open(buf)) {
            return Unistd.pread(fd, NativeMemoryUtil.addressOfBuffer(bufPin), WordFactory.unsigned(count), offset).rawValue();
        }
    }

    @Override
    public int pwrite(int fd, byte[] buf, int count, int offset) {
        try (PinnedObject bufPin = PinnedObject.create(buf)) {
            // pwrite writes count bytes from buf[0] onward at offset, and the descriptor's current
            // offset is left unchanged.
            return (int) Unistd.pwrite(fd, bufPin.addressOfArrayElement(0), WordFactory.unsigned(count), offset).rawValue();
        }
    }

    @Override
    public long pwrite(int fd, byte[] buf, long count, long offset) {
        try (PinnedObject bufPin = PinnedObject.create(buf)) {
            return Unistd.pwrite(fd, bufPin.addressOfArrayElement(0), WordFactory.unsigned(count), offset).rawValue();
        }
    }

    @Override
    public int pwrite(int fd, ByteBuffer buf, int count, int offset) {
        try (PinnedBuffer bufPin = PinnedBuffer.open(buf)) {
            return (int) Unistd.pwrite(fd, NativeMemoryUtil.addressOfBuffer(bufPin), WordFactory.unsigned(count), offset).rawValue();
        }
    }

    @Override
    public long pwrite(int fd, ByteBuffer buf, long count, long offset) {
        try (PinnedBuffer bufPin = PinnedBuffer.open(buf)) {
            return Unistd.pwrite(fd, NativeMemoryUtil.addressOfBuffer(bufPin), WordFactory.unsigned(count), offset).rawValue();
        }
    }

    @Override
    public int read(int filedes, byte[] buf, int nbyte) {
        try (PinnedObject bufPin = PinnedObject.create(buf)) {
            // read fills buf from index 0. A result of 0 means end of file, -1 means an error, and
            // any other value is the number of bytes stored.
            return (int) Unistd.read(filedes, bufPin.addressOfArrayElement(0), WordFactory.unsigned(nbyte)).rawValue();
        }
    }

    @Override
    public long read(int filedes, byte[] buf, long nbyte) {
        try (PinnedObject bufPin = PinnedObject.create(buf)) {
            return Unistd.read(filedes, bufPin.addressOfArrayElement(0), WordFactory.unsigned(nbyte)).rawValue();
        }
    }

    @Override
    public int read(int filedes, ByteBuffer buf, int nbyte) {
        try (PinnedBuffer bufPin = PinnedBuffer.open(buf)) {
            return (int) Unistd.read(filedes, NativeMemoryUtil.addressOfBuffer(bufPin), WordFactory.unsigned(nbyte)).rawValue();
        }
    }

    @Override
    public long read(int filedes, ByteBuffer buf, long nbyte) {
        try (PinnedBuffer bufPin = PinnedBuffer.open(buf)) {
            return Unistd.read(filedes, NativeMemoryUtil.addressOfBuffer(bufPin), WordFactory.unsigned(nbyte)).rawValue();
        }
    }

    @Override
    public int recvmsg(int socket, MsgHdr message, int flags) {
        try (MsgHdrSupport.Buffer msgPin = MsgHdrSupport.Buffer.wrap(message)) {
            // The MsgHdr is wrapped into its native msghdr form for the call, and the raw ssize_t
            // result is narrowed to int. The wrapper is closed when the try block ends.
            return (int) Unistd.recvmsg(socket, msgPin.toNative(), flags).rawValue();
        }
    }

    @Override
    public int sendmsg(int socket, MsgHdr message, int flags) {
        try (MsgHdrSupport.Buffer msgPin = MsgHdrSupport.Buffer.wrap(message)) {
            return (int) Unistd.sendmsg(socket, msgPin.toNative(), flags).rawValue();
        }
    }

    @Override
    public int socketpair(int domain, int type, int protocol, int[] socket_vector) {
        try (PinnedObject socket_vectorPin = PinnedObject.create(socket_vector)) {
            // On success socketpair stores two connected descriptors into socket_vector[0] and
            // socket_vector[1].
            return Socket.socketpair(domain, type, protocol, (CIntPointer) socket_vectorPin.addressOfArrayElement(0));
        }
    }

    @Override
    public int unlink(CharSequence pathname) {
        try (CTypeConversion.CCharPointerHolder pathnamePin = CTypeConversion.toCString(pathname.toString())) {
            return Unistd.unlink(pathnamePin.get());
        }
    }

    @Override
    public int waitpid(long pid, int[] stat_loc, int options) {
        try (PinnedObject stat_locPin = PinnedObject.create(stat_loc)) {
            // pid is narrowed to int for the binding, and the status goes to stat_loc[0]. The
            // result is the reaped child's pid, 0 under WNOHANG when no child has changed state,
            // or -1.
            return Wait.waitpid((int) pid, (CIntPointer) stat_locPin.addressOfArrayElement(0), options);
        }
    }

    @Override
    public int write(int filedes, byte[] buf, int nbyte) {
        try (PinnedObject bufPin = PinnedObject.create(buf)) {
            // write sends up to nbyte bytes from buf[0]. A smaller result means only part was
            // written, and the caller must write the rest.
            return (int) Unistd.write(filedes, bufPin.addressOfArrayElement(0), WordFactory.unsigned(nbyte)).rawValue();
        }
    }

    @Override
    public long write(int filedes, byte[] buf, long nbyte) {
        try (PinnedObject bufPin = PinnedObject.create(buf)) {
            return Unistd.write(filedes, bufPin.addressOfArrayElement(0), WordFactory.unsigned(nbyte)).rawValue();
        }
    }

    @Override
    public int write(int filedes, ByteBuffer buf, int nbyte) {
        try (PinnedBuffer bufPin = PinnedBuffer.open(buf)) {
            return (int) Unistd.write(filedes, NativeMemoryUtil.addressOfBuffer(bufPin), WordFactory.unsigned(nbyte)).rawValue();
        }
    }

    @Override
    public long write(int filedes, ByteBuffer buf, long nbyte) {
        try (PinnedBuffer bufPin = PinnedBuffer.open(buf)) {
            return Unistd.write(filedes, NativeMemoryUtil.addressOfBuffer(bufPin), WordFactory.unsigned(nbyte)).rawValue();
        }
    }

    @Override
    public int access(CharSequence pathname, int mode) {
        try (CTypeConversion.CCharPointerHolder pathnamePin = CTypeConversion.toCString(pathname.toString())) {
            // mode is the test mask, such as R_OK and W_OK combined by OR. The result is 0 when
            // access is allowed and -1 when it is denied or the path is missing.
            return Unistd.access(pathnamePin.get(), mode);
        }
    }

    @Override
    public CharSequence crypt(CharSequence key, CharSequence salt) {
        // The two C strings are created in nested blocks, so the salt copy is freed before the key
        // copy. crypt's result is copied into a Java string before either copy is released.
        try (CTypeConversion.CCharPointerHolder keyPin = CTypeConversion.toCString(key.toString())) {
            CCharPointer key1 = keyPin.get();
            try (CTypeConversion.CCharPointerHolder saltPin = CTypeConversion.toCString(salt.toString())) {
                return CTypeConversion.toJavaString(Unistd.crypt(key1, saltPin.get()));
            }
        }
    }

    @Override
    public Pointer crypt(byte[] key, byte[] salt) {
        // Java byte arrays carry no terminator, so each one is copied one byte longer and the new
        // last element is 0. Example: key {0x61, 0x62} becomes {0x61, 0x62, 0x00}, which crypt
        // reads as a two-character string.
        byte[] key2 = Arrays.copyOf(key, key.length + 1);
        byte[] salt2 = Arrays.copyOf(salt, salt.length + 1);
        try (PinnedObject keyPin = PinnedObject.create(key2)) {
            CCharPointer key1 = (CCharPointer) keyPin.addressOfArrayElement(0);
            try (PinnedObject saltPin = PinnedObject.create(salt2)) {
                // The address crypt returns is wrapped as a jnr Pointer. The pinned key and salt
                // copies are released as the blocks close, after crypt has already read them.
                return SubstratePointer.fromWord(Unistd.crypt(key1, (CCharPointer) saltPin.addressOfArrayElement(0)));
            }
        }
    }

    @Override
    public int getrlimit(int resource, RLimit rlimit) {
        // The rlimit struct is stack-allocated. After the call, both limits are copied into the
        // Java RLimit through init, before the frame goes away.
        Resource.rlimit nativeRLimit = StackValue.get(Resource.rlimit.class);
        int result = Resource.getrlimit(resource, nativeRLimit);
        rlimit.init(nativeRLimit.rlim_cur(), nativeRLimit.rlim_max());
        return result;
    }

    @Override
    public int getrlimit(int resource, Pointer rlimit) {
        try (NativeAddress rlimitAccessor = NativeAddress.fromPointer(rlimit)) {
            // The caller owns the rlimit memory here, so getrlimit writes straight into it and
            // nothing is copied back.
            return Resource.getrlimit(resource, (Resource.rlimit) rlimitAccessor.toPointer());
        }
    }

    @Override
    public int readlink(CharSequence path, byte[] buf, int bufsiz) {
        try (CTypeConversion.CCharPointerHolder pathPin = CTypeConversion.toCString(path.toString());) {
            CCharPointer path1 = pathPin.get();
            try (PinnedObject bufPin = PinnedObject.create(buf)) {
                // Works like the ByteBuffer form: at most bufsiz bytes of the link target are
                // written into buf from index 0, with no NUL appended.
                return (int) Unistd.readlink(path1, (CCharPointer) bufPin.addressOfArrayElement(0), WordFactory.unsigned(bufsiz)).rawValue();
            }
        }
    }

    @Override
    public int readlink(CharSequence path, Pointer buf, int bufsiz) {
        try (CTypeConversion.CCharPointerHolder pathPin = CTypeConversion.toCString(path.toString());
             NativeAddress bufAccessor = NativeAddress.fromPointer(buf)) {
            return (int) Unistd.readlink(pathPin.get(), (CCharPointer) bufAccessor.toPointer(), WordFactory.unsigned(bufsiz)).rawValue();
        }
    }

    @Override
    public int rename(CharSequence oldpath, CharSequence newpath) {
        try (CTypeConversion.CCharPointerHolder oldpathPin = CTypeConversion.toCString(oldpath.toString());) {
            CCharPointer oldpath1 = oldpathPin.get();
            try (CTypeConversion.CCharPointerHolder newpathPin = CTypeConversion.toCString(newpath.toString())) {
                // rename comes from the stdio header binding, and it replaces newpath if newpath
                // already exists.
                return Stdio.rename(oldpath1, newpathPin.get());
            }
        }
    }

    @Override
    public int setrlimit(int resource, RLimit rlimit) {
        Resource.rlimit nativeRLimit = StackValue.get(Resource.rlimit.class);
        // The current and maximum limits are both copied from the Java RLimit into the stack
        // struct before setrlimit reads it.
        nativeRLimit.set_rlim_cur(rlimit.rlimCur());
        nativeRLimit.set_rlim_max(rlimit.rlimMax());
        return Resource.setrlimit(resource, nativeRLimit);
    }

    @Override
    public int setrlimit(int resource, Pointer rlimit) {
        try (NativeAddress rlimitAccessor = NativeAddress.fromPointer(rlimit)) {
            return Resource.setrlimit(resource, (Resource.rlimit) rlimitAccessor.toPointer());
        }
    }

    @Override
    public int truncate(CharSequence path, long length) {
        try (CTypeConversion.CCharPointerHolder pathPin = CTypeConversion.toCString(path.toString())) {
            // length is passed as a signed word for off_t. A shorter length cuts the file, and a
            // longer one extends it with zero bytes.
            return Unistd.truncate(pathPin.get(), WordFactory.signed(length));
        }
    }

    @Override
    public int utimes(String filename, Pointer tvp) {
        try (CTypeConversion.CCharPointerHolder filenamePin = CTypeConversion.toCString(filename.toString());) {
            CCharPointer filename1 = filenamePin.get();
            try (NativeAddress tvpAccessor = NativeAddress.fromPointer(tvp)) {
                // utimes reads two timeval entries from tvp, the access time first and the
                // modification time second.
                return Time.utimes(filename1, (Time.timeval) tvpAccessor.toPointer());
            }
        }
    }

    @Override
    public int kill(long pid, int signal) {
        // The long pid is narrowed to int before it reaches the native kill.
        return Signal.kill((int) pid, signal);
    }

    @Override
    public int syscall(int number) {
        // Each syscall overload passes the number and up to three int arguments unchanged, and
        // returns the raw result as an int.
        return Syscall.syscall(number);
    }

    @Override
    public int syscall(int number, int arg1) {
        return Syscall.syscall(number, arg1);
    }

    @Override
    public int syscall(int number, int arg1, int arg2) {
        return Syscall.syscall(number, arg1, arg2);
    }

    @Override
    public int syscall(int number, int arg1, int arg2, int arg3) {
        return Syscall.syscall(number, arg1, arg2, arg3);
    }

    @Override
    public int daemon(int nochdir, int noclose) {
        // nochdir 0 changes the working directory to the root. noclose 0 redirects the standard
        // streams to /dev/null.
        return Unistd.daemon(nochdir, noclose);
    }

    @Override
    public int getgroups(int gidsetsize, int[] gidset) {
        // With a null array, a NULL pointer is passed. With gidsetsize 0, getgroups then only
        // returns the number of supplementary groups, which can size the array for a second call.
        // Example: getgroups(0, null) returns 3, and getgroups(3, new int[3]) then fills the
        // array.
        if (gidset == null) {
            return Unistd.getgroups(gidsetsize, WordFactory.nullPointer());
        } else {
            try (PinnedObject gidsetPin = PinnedObject.create(gidset)) {
                return Unistd.getgroups(gidsetsize, (CIntPointer) gidsetPin.addressOfArrayElement(0));
            }
        }
    }

    @Override
    public String nl_langinfo(int item) {
        // nl_langinfo returns a string owned by libc, and it is copied into a Java string at once.
        return CTypeConversion.toJavaString(Langinfo.nl_langinfo(item));
    }

    @Override
    public String setlocale(int category, String locale) {
        return PosixUtils.setLocale(category, locale);
    }

    @Override
    public String strerror(int errnum) {
        return CTypeConversion.toJavaString(Errno.strerror(errnum));
    }

    @Override
    public int gettimeofday(Timeval tv, long tz) {
        // The timeval is filled from tv and passed to gettimeofday, and the result the call writes
        // is copied back into tv. The tz argument is ignored and null is passed.
        Time.timeval nativeTime = StackValue.get(Time.timeval.class);
        nativeTime.set_tv_sec(tv.sec());
        nativeTime.set_tv_usec(tv.usec());
        int result = Time.gettimeofday(nativeTime, WordFactory.nullPointer());
        tv.sec(nativeTime.tv_sec());
        tv.usec(nativeTime.tv_usec());
        return result;
    }

    /**
     * Copies every field of the native stat struct into the public fields of a NativeFileStat,
     * narrowing nlink to int. Any other FileStat implementation cannot be filled and ends in an
     * internal VM error.
     */
    private static void fillStat(FileStat stat, Stat.stat nativeStat) {
        if (stat instanceof NativeFileStat) {
            NativeFileStat nativeFileStat = (NativeFileStat) stat;
            nativeFileStat.device = nativeStat.st_dev();
            nativeFileStat.inode = nativeStat.st_ino();
            nativeFileStat.mode = nativeStat.st_mode();
            nativeFileStat.nlink = (int) nativeStat.st_nlink();
            nativeFileStat.uid = nativeStat.st_uid();
            nativeFileStat.gid = nativeStat.st_gid();
            nativeFileStat.rdev = nativeStat.st_rdev();
            nativeFileStat.size = nativeStat.st_size();
            nativeFileStat.blockSize = nativeStat.st_blksize();
            nativeFileStat.blocks = nativeStat.st_blocks();
            nativeFileStat.accessTime = nativeStat.st_atime();
            nativeFileStat.modifyTime = nativeStat.st_mtime();
            nativeFileStat.changeTime = nativeStat.st_ctime();
        } else {
            throw VMError.shouldNotReachHere("Unsupported FileStat type");
        }
    }

    @Override
    public Variable<Long> environ() {
        // The returned Variable reads the environment pointer afresh on each get rather than
        // caching it. set always throws, because writing is not supported.
        return new Variable<Long>() {

            @Override
            public Long get() {
                return readEnviron();
            }

            @Override
            public void set(Long value) {
                writeEnviron(value);
            }

            public Long readEnviron() {
                // Returns the raw address value, not the entries; the char* array at that address
                // must be read separately.
                return LibCHelper.getEnviron().rawValue();
            }

            public void writeEnviron(Long envp) {
                throw VMError.unsupportedFeature("Setting environ not supported on Substrate VM");
            }
        };
    }

    /**
     * Holds a Java copy of one group record, so the copy stays valid after the native record is
     * reused by the next group lookup.
     */
    private static final class NativeGroupImpl extends NativeGroup {
        private long gid;
        private String[] members;
        private String name;
        private String password;

        private NativeGroupImpl() {
            super(null, null);
        }

        /**
         * A null group pointer, as returned when no entry exists, is mapped to a Java null, as in
         * the passwd lookups.
         */
        public static NativeGroup fromGroup(Grp.group group) {
            if (group.isNull()) {
                return null;
            }
            NativeGroupImpl nativeGroup = new NativeGroupImpl();
            nativeGroup.gid = group.gr_gid();
            ArrayList<String> membersList = new ArrayList<>();
            int i = 0;
            CCharPointer gr_mem_entry;
            // gr_mem is a NULL-terminated array of C strings. read(i++) fetches entry i and then
            // advances, so the loop stops at the first null entry. Example: two members give reads
            // at indices 0, 1 and 2, and the list holds two names; a group with no members gives
            // an empty array.
            while (!(gr_mem_entry = group.gr_mem().read(i++)).isNull()) {
                membersList.add(CTypeConversion.toJavaString(gr_mem_entry));
            }
            nativeGroup.members = membersList.toArray(new String[membersList.size()]);
            nativeGroup.name = CTypeConversion.toJavaString(group.gr_name());
            nativeGroup.password = CTypeConversion.toJavaString(group.gr_passwd());
            return nativeGroup;
        }

        @Override
        public long getGID() {
            return gid;
        }

        @Override
        public String[] getMembers() {
            return members;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getPassword() {
            return password;
        }
    }

    @Override
    public int mkfifo(CharSequence pathname, int mode) {
        try (CTypeConversion.CCharPointerHolder pathnamePin = CTypeConversion.toCString(pathname)) {
            // mkfifo creates a named pipe whose permission bits are mode masked by the process
            // umask.
            return Stat.mkfifo(pathnamePin.get(), mode);
        }
    }

    @Override
    public int posix_spawn(ByReference pid, CharSequence path, Pointer file_actions, Pointer attrp, CharSequence[] argv, CharSequence[] envp) {
        try (CTypeConversion.CCharPointerHolder pathPin = CTypeConversion.toCString(path);
             NativeAddress file_actionsAccessor = NativeAddress.fromPointer(file_actions);
             NativeAddress attrpAccessor = NativeAddress.fromPointer(attrp);
             CTypeConversion.CCharPointerPointerHolder argvPin = CTypeConversion.toCStrings(argv);
             CTypeConversion.CCharPointerPointerHolder envpPin = CTypeConversion.toCStrings(envp)) {
            // The pid slot is stack memory. It is filled with a fixed value before the call, so
            // whatever is later copied into pid comes from a defined slot even if no child pid is
            // stored.
            Spawn.pid_tPointer pidAddr = StackValue.get(Spawn.pid_tPointer.class);
            pidAddr.write(0xdeadbeef);
            // posix_spawn returns an error number directly instead of setting errno, and 0 means
            // success.
            int result = Spawn.posix_spawn(pidAddr, pathPin.get(), (Spawn.posix_spawn_file_actions_t) file_actionsAccessor.toPointer(),
                            (Spawn.posix_spawnattr_t) attrpAccessor.toPointer(), argvPin.get(), envpPin.get());
            // setPidResult copies the slot into the caller's holder before the frame ends, and a
            // null pid holder is skipped.
            ByRefWriter.setPidResult(pid, pidAddr);
            return result;
        }
    }

    @Override
    public int posix_spawn_file_actions_addclose(Pointer actions, int fd) {
        try (NativeAddress actionsAccessor = NativeAddress.fromPointer(actions)) {
            // File actions run in the child in the order they were added; addclose queues closing
            // fd.
            return Spawn.posix_spawn_file_actions_addclose((Spawn.posix_spawn_file_actions_t) actionsAccessor.toPointer(), fd);
        }
    }

    @Override
    public int posix_spawn_file_actions_adddup2(Pointer actions, int fd, int newfd) {
        try (NativeAddress actionsAccessor = NativeAddress.fromPointer(actions)) {
            return Spawn.posix_spawn_file_actions_adddup2((Spawn.posix_spawn_file_actions_t) actionsAccessor.toPointer(), fd, newfd);
        }
    }

    @Override
    public int posix_spawn_file_actions_addopen(Pointer actions, int fd, CharSequence path, int oflag, int mode) {
        try (NativeAddress actionsAccessor = NativeAddress.fromPointer(actions)) {
            try (CTypeConversion.CCharPointerHolder pathPin = CTypeConversion.toCString(path)) {
                return Spawn.posix_spawn_file_actions_addopen((Spawn.posix_spawn_file_actions_t) actionsAccessor.toPointer(), fd, pathPin.get(), oflag, mode);
            }
        }
    }

    @Override
    public int posix_spawn_file_actions_destroy(Pointer actions) {
        try (NativeAddress actionsAccessor = NativeAddress.fromPointer(actions)) {
            return Spawn.posix_spawn_file_actions_destroy((Spawn.posix_spawn_file_actions_t) actionsAccessor.toPointer());
        }
    }

    @Override
    public int posix_spawn_file_actions_init(Pointer actions) {
        try (NativeAddress actionsAccessor = NativeAddress.fromPointer(actions)) {
            // init must run on the actions object before any add call, and destroy after the last
            // spawn that uses it.
            return Spawn.posix_spawn_file_actions_init((Spawn.posix_spawn_file_actions_t) actionsAccessor.toPointer());
        }
    }

    @Override
    public int posix_spawnattr_destroy(Pointer attr) {
        try (NativeAddress attrAccessor = NativeAddress.fromPointer(attr)) {
            return Spawn.posix_spawnattr_destroy((Spawn.posix_spawnattr_t) attrAccessor.toPointer());
        }
    }

    @Override
    public int posix_spawnattr_getflags(Pointer attr, ShortByReference flags) {
        try (NativeAddress attrAccessor = NativeAddress.fromPointer(attr)) {
            // The flags are read into a stack short and then copied into the holder by
            // setShortResult.
            CShortPointer flagsResult = StackValue.get(CShortPointer.class);
            int result = Spawn.posix_spawnattr_getflags((Spawn.posix_spawnattr_t) attrAccessor.toPointer(), flagsResult);
            ByRefWriter.setShortResult(flags, flagsResult);
            return result;
        }
    }

    @Override
    public int posix_spawnattr_getpgroup(Pointer attr, NumberByReference pgroup) {
        try (NativeAddress attrAccessor = NativeAddress.fromPointer(attr)) {
            // The process group stored in attr lands in a stack pid_t slot, which setPidResult
            // then copies into pgroup.
            Spawn.pid_tPointer addr = StackValue.get(Spawn.pid_tPointer.class);
            int result = Spawn.posix_spawnattr_getpgroup((Spawn.posix_spawnattr_t) attrAccessor.toPointer(), addr);
            ByRefWriter.setPidResult(pgroup, addr);
            return result;
        }
    }

    @Override
    public int posix_spawnattr_getsigdefault(Pointer attr, Pointer sigdefault) {
        try (NativeAddress attrAccessor = NativeAddress.fromPointer(attr);
             NativeAddress sigdefaultAccessor = NativeAddress.fromPointer(sigdefault)) {
            return Spawn.posix_spawnattr_getsigdefault((Spawn.posix_spawnattr_t) attrAccessor.toPointer(), (Signal.sigset_tPointer) sigdefaultAccessor.toPointer());
        }
    }

    @Override
    public int posix_spawnattr_getsigmask(Pointer attr, Pointer sigmask) {
        try (NativeAddress attrAccessor = NativeAddress.fromPointer(attr);
             NativeAddress sigmaskAccessor = NativeAddress.fromPointer(sigmask)) {
            return Spawn.posix_spawnattr_getsigmask((Spawn.posix_spawnattr_t) attrAccessor.toPointer(), (Signal.sigset_tPointer) sigmaskAccessor.toPointer());
        }
    }

    @Override
    public int posix_spawnattr_init(Pointer attr) {
        try (NativeAddress attrAccessor = NativeAddress.fromPointer(attr)) {
            return Spawn.posix_spawnattr_init((Spawn.posix_spawnattr_t) attrAccessor.toPointer());
        }
    }

    @Override
    public int posix_spawnattr_setflags(Pointer attr, short flags) {
        try (NativeAddress attrAccessor = NativeAddress.fromPointer(attr)) {
            return Spawn.posix_spawnattr_setflags((Spawn.posix_spawnattr_t) attrAccessor.toPointer(), flags);
        }
    }

    @Override
    public int posix_spawnattr_setpgroup(Pointer attr, long pgroup) {
        try (NativeAddress attrAccessor = NativeAddress.fromPointer(attr)) {
            // pgroup is narrowed to int for pid_t. 0 asks for a new group whose id is the child's
            // pid, and it takes effect only with POSIX_SPAWN_SETPGROUP set.
            return Spawn.posix_spawnattr_setpgroup((Spawn.posix_spawnattr_t) attrAccessor.toPointer(), (int) pgroup);
        }
    }

    @Override
    public int posix_spawnattr_setsigdefault(Pointer attr, Pointer sigdefault) {
        try (NativeAddress attrAccessor = NativeAddress.fromPointer(attr);
             NativeAddress sigdefaultAccessor = NativeAddress.fromPointer(sigdefault)) {
            return Spawn.posix_spawnattr_setsigdefault((Spawn.posix_spawnattr_t) attrAccessor.toPointer(), (Signal.sigset_tPointer) sigdefaultAccessor.toPointer());
        }
    }

    @Override
    public int posix_spawnattr_setsigmask(Pointer attr, Pointer sigmask) {
        try (NativeAddress attrAccessor = NativeAddress.fromPointer(attr);
             NativeAddress sigmaskAccessor = NativeAddress.fromPointer(sigmask)) {
            return Spawn.posix_spawnattr_setsigmask((Spawn.posix_spawnattr_t) attrAccessor.toPointer(), (Signal.sigset_tPointer) sigmaskAccessor.toPointer());
        }
    }

    @Override
    public int posix_spawnp(ByReference pid, CharSequence file, Pointer file_actions, Pointer attrp, CharSequence[] argv, CharSequence[] envp) {
        // The nested blocks close in reverse order of opening, just as posix_spawn's single try
        // does. The only difference from posix_spawn is that file is searched in PATH when it
        // contains no slash.
        try (CTypeConversion.CCharPointerHolder filePin = CTypeConversion.toCString(file);) {
            try (NativeAddress file_actionsAccessor = NativeAddress.fromPointer(file_actions)) {
                try (NativeAddress attrpAccessor = NativeAddress.fromPointer(attrp)) {
                    try (CTypeConversion.CCharPointerPointerHolder argvPin = CTypeConversion.toCStrings(argv)) {
                        try (CTypeConversion.CCharPointerPointerHolder envpPin = CTypeConversion.toCStrings(envp)) {
                            Spawn.pid_tPointer pidAddr = StackValue.get(Spawn.pid_tPointer.class);
                            pidAddr.write(0xdeadbeef);
                            int result = Spawn.posix_spawnp(pidAddr, filePin.get(), (Spawn.posix_spawn_file_actions_t) file_actionsAccessor.toPointer(), (Spawn.posix_spawnattr_t) attrpAccessor.toPointer(),
                                            argvPin.get(), envpPin.get());
                            ByRefWriter.setPidResult(pid, pidAddr);
                            return result;
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies a value out of a native stack slot into a jnr by-reference holder. The slot address
     * is wrapped as a Pointer of the Substrate runtime, and the holder reads its value from offset
     * 0. The slot must still be live, so each call happens before the owning method returns.
     */
    static class ByRefWriter {
        private static void setShortResult(ShortByReference ref, CShortPointer value) {
            if (ref == null) {
                return;
            }
            Pointer p = Pointer.wrap(SubstrateRuntime.getInstance(), value.rawValue());
            ref.fromNative(SubstrateRuntime.getInstance(), p, 0);
        }

        private static void setPidResult(ByReference ref, Spawn.pid_tPointer value) {
            if (ref == null) {
                return;
            }
            Pointer p = Pointer.wrap(SubstrateRuntime.getInstance(), value.rawValue());
            ref.fromNative(SubstrateRuntime.getInstance(), p, 0);
        }
    }

    @Override
    public int sigprocmask(int how, Pointer set, Pointer oldset) {
        try (NativeAddress setAccessor = NativeAddress.fromPointer(set)) {
            try (NativeAddress oldsetAccessor = NativeAddress.fromPointer(oldset)) {
                // how selects blocking, unblocking or replacing the mask, and the previous mask is
                // written through oldset.
                return Signal.sigprocmask(how, (Signal.sigset_tPointer) setAccessor.toPointer(), (Signal.sigset_tPointer) oldsetAccessor.toPointer());
            }
        }
    }
}
