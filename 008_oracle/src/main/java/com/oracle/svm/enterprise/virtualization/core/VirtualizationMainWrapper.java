/*
 * Provides a C entry point, run, that wraps JavaMainWrapper.run with a prologue and an epilogue.
 * Before the Java main runs, the prologue rewrites escape characters in argv in place and mounts
 * the proc file system at /proc, failing fatally if mount returns non-zero. After run returns, the
 * epilogue calls reboot. The mount and reboot C functions are reached through uninterruptible
 * foreign-call targets with no thread-state transition, because the thread state is not yet set up
 * when they execute.
 */
package com.oracle.svm.enterprise.virtualization.core;

import com.oracle.svm.core.JavaMainWrapper;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.c.CGlobalData;
import com.oracle.svm.core.c.CGlobalDataFactory;
import com.oracle.svm.core.c.function.CEntryPointActions;
import com.oracle.svm.core.c.function.CEntryPointOptions;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;

import jdk.graal.compiler.word.Word;
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.nativeimage.c.function.CFunction;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.CCharPointerPointer;
import org.graalvm.nativeimage.c.type.CConst;
import org.graalvm.nativeimage.c.type.CUnsigned;
import org.graalvm.nativeimage.c.type.VoidPointer;
import org.graalvm.word.LocationIdentity;
import org.graalvm.word.WordFactory;

public class VirtualizationMainWrapper {

    /**
     * The descriptor looks up its target method by the name string, so renaming
     * mountProcFSForeignCall or rebootForeignCall requires updating these strings.
     */
    static final SnippetRuntime.SubstrateForeignCallDescriptor mountProcFSCall = SnippetRuntime.findForeignCall(VirtualizationMainWrapper.class, "mountProcFSForeignCall", false,
                    new LocationIdentity[]{LocationIdentity.any()});
    static final SnippetRuntime.SubstrateForeignCallDescriptor rebootCall = SnippetRuntime.findForeignCall(VirtualizationMainWrapper.class, "rebootForeignCall", false,
                    new LocationIdentity[]{LocationIdentity.any()});

    static {
        Word.ensureInitialized();
    }

    /**
     * NUL-terminated C strings placed in the image, so the mount call can pass char pointers
     * without creating Java objects.
     */
    private static final CGlobalData<CCharPointer> noneString = CGlobalDataFactory.createCString("none");
    private static final CGlobalData<CCharPointer> procPathString = CGlobalDataFactory.createCString("/proc");
    private static final CGlobalData<CCharPointer> procTypeString = CGlobalDataFactory.createCString("proc");

    public static native int mountProcFS();

    @CFunction(transition = CFunction.Transition.NO_TRANSITION)
    public static native int mount(@CConst CCharPointer source, @CConst CCharPointer target, @CConst CCharPointer filesystemtype, @CUnsigned long mountflags, @CConst VoidPointer data);

    @SubstrateForeignCallTarget(stubCallingConvention = false)
    @Uninterruptible(reason = "Thread state not yet set up.")
    private static int mountProcFSForeignCall() {
        // Mounts with no flags and no data; the C return value goes back unchanged, with 0 meaning
        // success to the prologue.
        return mount(noneString.get(), procPathString.get(), procTypeString.get(), 0, WordFactory.nullPointer());
    }

    public static native int rebootKernelForeignCall();

    @CFunction(transition = CFunction.Transition.NO_TRANSITION)
    public static native int reboot(int cmd);

    @SubstrateForeignCallTarget(stubCallingConvention = false)
    @Uninterruptible(reason = "Thread state not yet set up.")
    private static int rebootForeignCall() {
        int rebootCommand = 0x4321FEDC;
        return reboot(rebootCommand);
    }

    public static final class MountProcFsPrologue implements CEntryPointOptions.Prologue {
        @Uninterruptible(reason = "prologue")
        public static void prepare(int argc, CCharPointerPointer argv) {
            // Arguments are rewritten before the mount and before main, so the Java program only
            // ever sees the rewritten values.
            rewriteArguments(argc, argv);

            int code = mountProcFS();
            // Any non-zero result stops the process with that code and the message below, and
            // run's body is never reached.
            if (code != 0) {
                CEntryPointActions.failFatally(code, failureMessage.get());
            }
        }

        private static final CGlobalData<CCharPointer> failureMessage = CGlobalDataFactory.createCString("Failed to mount proc file system.");
    }

    public static final class RebootEpilogue implements CEntryPointOptions.Epilogue {
        @Uninterruptible(reason = "Epilogues must be uninterruptible.")
        static void rebootKernel() {
            // Runs after run returns, as the entry point's epilogue.
            rebootKernelForeignCall();
        }
    }

    /**
     * Rewrites each argument from index 1 in place, leaving argv[0] untouched. Reading starts at
     * readOffset and writing at writeOffset; because the write index never passes the read index,
     * in-place copying never overwrites unread bytes. A doubled escape yields one literal escape
     * character, while a single escape becomes the replacement character. A terminator is written
     * at the new end.
     */
    @Uninterruptible(reason = "Called by an uninterruptible function.")
    private static void replaceChars(int argc, CCharPointerPointer argv, char escapeChar, char replacementChar, int readOffset, int writeOffset) {
        for (int i = 1; i < argc; i++) {
            CCharPointer arg = argv.read(i);
            int readI = readOffset;
            int writeI = writeOffset;
            while (arg.read(readI) != 0) {
                char c = (char) arg.read(readI);
                if (c == escapeChar) {
                    // An escape as the final character sees the terminator as next, so it becomes
                    // the replacement character.
                    char next = (char) arg.read(readI + 1);
                    if (next == escapeChar) {
                        // Skips the second of a doubled escape so that only one copy is written.
                        readI++;
                        arg.write(writeI, (byte) escapeChar);
                    } else {
                        arg.write(writeI, (byte) replacementChar);
                    }
                } else {
                    arg.write(writeI, (byte) c);
                }

                readI++;
                writeI++;
            }
            arg.write(writeI, (byte) 0);
        }
    }

    @Uninterruptible(reason = "Called by an uninterruptible function.")
    private static void rewriteArguments(int argc, CCharPointerPointer argv) {
        // The first pass reads from offset 1, dropping each argument's first byte. For example,
        // "x$a$$b" becomes " a$b". The second pass maps '%' to '.' and "%%" to '%', so "lib%so"
        // becomes "lib.so".
        replaceChars(argc, argv, '$', ' ', 1, 0);
        replaceChars(argc, argv, '%', '.', 0, 0);
    }

    @CEntryPoint(include = CEntryPoint.NotIncludedAutomatically.class)
    @CEntryPointOptions(prologue = MountProcFsPrologue.class, epilogue = RebootEpilogue.class)
    @Uninterruptible(reason = "Thread state not set up yet.")
    public static int run(int argc, CCharPointerPointer argv) {
        // Receives argc and argv after the prologue has already edited them.
        return JavaMainWrapper.run(argc, argv);
    }
}
