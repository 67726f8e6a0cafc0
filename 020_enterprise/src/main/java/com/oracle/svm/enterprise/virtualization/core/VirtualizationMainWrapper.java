package com.oracle.svm.enterprise.virtualization.core;

import com.oracle.svm.core.JavaMainWrapper;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.c.CGlobalData;
import com.oracle.svm.core.c.CGlobalDataFactory;
import com.oracle.svm.core.c.function.CEntryPointActions;
import com.oracle.svm.core.c.function.CEntryPointOptions;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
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

/**
 * Entry point for virtualized images. A prologue translates the command line arguments and mounts
 * the proc file system, and an epilogue restarts the kernel once the program returns.
 */
public class VirtualizationMainWrapper {
    /**
     * Makes the proc file system available within the context of a virtualized image.
     *
     * @see #mountProcFSForeignCall()
     */
    public static native int mountProcFS();

    // mount(2)
    @CFunction(transition = CFunction.Transition.NO_TRANSITION)
    public static native int mount(@CConst CCharPointer source, @CConst CCharPointer target, @CConst CCharPointer filesystemType, @CUnsigned long mountFlags, @CConst VoidPointer data);

    /**
     * Actual implementation of the logic for mounting the proc file system.
     * <p>
     * `mount` is called with `none` for {@code source}, `/proc` for {@code target} and `proc` for
     * {@code fileSystemType}, without flags and without data.
     *
     * @return 0 if successful, -1 on error
     */
    @Uninterruptible(reason = "Thread state not yet set up.")
    @SubstrateForeignCallTarget(stubCallingConvention = false)
    private static int mountProcFSForeignCall() {
        // These C strings are image-time global data, so they can be read before the thread state
        // exists, which an uninterruptible foreign call needs.
        CCharPointer none = noneCString.get();
        CCharPointer proc = procPathCString.get();
        CCharPointer fileSystemType = procTypeCString.get();

        return mount(none, proc, fileSystemType, 0, (VoidPointer) WordFactory.nullPointer());
    }

    /**
     * Descriptor that binds the native mountProcFS declaration to mountProcFSForeignCall; the
     * method name string must match that method exactly.
     */
    final static SnippetRuntime.SubstrateForeignCallDescriptor mountProcFSDescriptor = SnippetRuntime.findForeignCall(VirtualizationMainWrapper.class, "mountProcFSForeignCall",
                    ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, LocationIdentity.any());

    public static native int rebootKernelForeignCall();

    // LINUX_REBOOT_CMD_RESTART
    private static final int rebootCommand = 0x4321FEDC;

    // reboot(2)
    @CFunction(transition = CFunction.Transition.NO_TRANSITION)
    public static native int reboot(int magic);

    /**
     * The argument is LINUX_REBOOT_CMD_RESTART; this runs after the program returns, so the
     * virtual machine restarts instead of the process exiting.
     */
    @Uninterruptible(reason = "Thread state not yet set up.")
    @SubstrateForeignCallTarget(stubCallingConvention = false)
    private static int rebootForeignCall() {
        return reboot(rebootCommand);
    }

    final static SnippetRuntime.SubstrateForeignCallDescriptor rebootDescriptor = SnippetRuntime.findForeignCall(VirtualizationMainWrapper.class, "rebootForeignCall",
                    ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, LocationIdentity.any());

    /**
     * Prologue for launching the program within a virtualized environment: translates the command
     * line arguments and mounts the proc file system, failing fatally if mounting fails.
     * <p>
     * Note that at the time this function runs, the thread state has not yet been set up, which has
     * implications on what code can run here. See the documentation for {@link CEntryPointOptions}
     * for further details.
     */
    public final static class MountProcFSPrologue implements CEntryPointOptions.Prologue {
        private final static CGlobalData<CCharPointer> failedMountMessage = CGlobalDataFactory.createCString("Failed to mount proc file system.");

        @Uninterruptible(reason = "prologue")
        public static void runPrologue(int argc, CCharPointerPointer argv) {
            translateArguments(argc, argv);

            // Mounting happens after the arguments are translated and before main runs; a non-zero
            // result stops the program with the mount result as the exit code.
            int mountProcFSResult = mountProcFS();
            if (mountProcFSResult != 0) {
                CEntryPointActions.failFatally(mountProcFSResult, failedMountMessage.get());
            }
        }
    }

    /**
     * Epilogue for launching the program within a virtualized environment: restarts the kernel via
     * reboot(2) once the program returns.
     */
    final public static class RebootEpilogue implements CEntryPointOptions.Epilogue {
        @Uninterruptible(reason = "Epilogues must be uninterruptible.")
        static void runEpilogue() {
            // Runs after JavaMainWrapper.run returns, so the kernel is restarted whatever the
            // program's return value was.
            rebootKernelForeignCall();
        }
    }

    /**
     * Rewrites every argument except argv[0] in place. Reading starts at {@code srcOffset} and
     * writing at {@code dstOffset}; a doubled control character becomes a single control
     * character, a single one becomes the replacement character, and all other characters are
     * copied. The output is never longer than the input, so it always fits.
     */
    @Uninterruptible(reason = "Called by an uninterruptible function.")
    private static void replaceEscapes(int argc, CCharPointerPointer argv, final char leadingControlCharacter, final char controlCharacterReplacement, int srcOffset, int dstOffset) {
        // argv[0] is never rewritten. Because dst never passes src, writes never overwrite bytes
        // still to be read.
        for (int i = 1; i < argc; i++) {
            CCharPointer arg = argv.read(i);
            int src = srcOffset;
            int dst = dstOffset;
            while (arg.read(src) != 0) {
                char thisChar = (char) arg.read(src);
                if (thisChar == leadingControlCharacter) {
                    // A trailing control character reads the terminating NUL here, which is not a
                    // control character, so it becomes the replacement.
                    char lookAhead = (char) arg.read(src + 1);
                    if (lookAhead == leadingControlCharacter) {
                        src += 1;
                        arg.write(dst, (byte) leadingControlCharacter);
                    } else {
                        arg.write(dst, (byte) controlCharacterReplacement);
                    }
                } else {
                    arg.write(dst, (byte) thisChar);
                }

                src += 1;
                dst += 1;
            }
            // Terminates the string again, because the rewritten text may be shorter than the
            // original.
            arg.write(dst, (byte) '\0');
        }
    }

    @Uninterruptible(reason = "Called by an uninterruptible function.")
    private static void translateArguments(int argc, CCharPointerPointer argv) {
        final char dollarChar = '$';
        final char whiteSpaceReplacementChar = ' ';

        final char percentChar = '%';
        final char pathPrefixChar = '.';

        // The first pass starts reading at offset 1, so the first character of each argument is
        // dropped. "$" becomes a space and "$$" becomes "$". For example, "x$a$$b" becomes "$a$b"
        // after the pass.
        replaceEscapes(argc, argv, dollarChar, whiteSpaceReplacementChar, 1, 0);
        // The second pass runs on the first pass's output, so "%" becomes "." and "%%" becomes
        // "%". A "%" that came from "$$" is handled only in this pass.
        replaceEscapes(argc, argv, percentChar, pathPrefixChar, 0, 0);
    }

    @CEntryPoint(include = CEntryPoint.NotIncludedAutomatically.class)
    @CEntryPointOptions(prologue = MountProcFSPrologue.class, epilogue = RebootEpilogue.class)
    @Uninterruptible(reason = "Thread state not set up yet.")
    public static int run(int argc, CCharPointerPointer argv) {
        return JavaMainWrapper.run(argc, argv);
    }

    static {
        // Must run before the static CGlobalData fields are created below.
        Word.ensureInitialized();
    }

    private static final CGlobalData<CCharPointer> noneCString = CGlobalDataFactory.createCString("none");
    private static final CGlobalData<CCharPointer> procPathCString = CGlobalDataFactory.createCString("/proc");
    private static final CGlobalData<CCharPointer> procTypeCString = CGlobalDataFactory.createCString("proc");
}
