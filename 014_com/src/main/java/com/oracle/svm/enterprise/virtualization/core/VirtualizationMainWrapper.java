package com.oracle.svm.enterprise.virtualization.core;

import com.oracle.svm.core.JavaMainWrapper;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.guest.staging.c.CGlobalData;
import com.oracle.svm.guest.staging.c.CGlobalDataFactory;
import com.oracle.svm.guest.staging.c.function.CEntryPointActions;
import com.oracle.svm.guest.staging.c.function.CEntryPointOptions;
import com.oracle.svm.guest.staging.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.shared.Uninterruptible;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.nativeimage.c.function.CFunction;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.CCharPointerPointer;
import org.graalvm.nativeimage.c.type.CConst;
import org.graalvm.nativeimage.c.type.CUnsigned;
import org.graalvm.nativeimage.c.type.VoidPointer;
import org.graalvm.word.LocationIdentity;
import org.graalvm.word.impl.Word;

/**
 * This class provides a {@code main} method for the generated virtualization machines and a set of
 * low-level operations used to implement the {@code main} method.
 */
@Platforms(Platform.LINUX_AMD64.class)
@SuppressWarnings({"unused"})
public class VirtualizationMainWrapper {

    // Both targets have side effects and may touch any memory location, so the compiler cannot
    // drop or reorder these calls.
    static final SnippetRuntime.SubstrateForeignCallDescriptor MOUNT_FILESYSTEM = SnippetRuntime.findForeignCall(VirtualizationMainWrapper.class, "mountProcFSForeignCall", ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, LocationIdentity.any());
    static final SnippetRuntime.SubstrateForeignCallDescriptor REBOOT_MACHINE = SnippetRuntime.findForeignCall(VirtualizationMainWrapper.class, "rebootForeignCall", ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, LocationIdentity.any());

    // Argument strings for mount("none", "/proc", "proc", 0, NULL). They are kept as C globals
    // because the call runs before the isolate exists.
    private static final CGlobalData<CCharPointer> mountDevicePath = CGlobalDataFactory.createCString("none");
    private static final CGlobalData<CCharPointer> mountTargetPath = CGlobalDataFactory.createCString("/proc");
    private static final CGlobalData<CCharPointer> mountFileSystemType = CGlobalDataFactory.createCString("proc");
    private static final int LINUX_REBOOT_CMD_POWER_OFF = 0x4321fedc;

    /**
     * Mounts the proc file system. Calls to this method are replaced by an invocation plugin with a
     * foreign call to {@link #mountProcFSForeignCall}.
     */
    public static native int mountProcFS();

    /**
     * Mounts a file system using the C library {@code mount} function.
     */
    @CFunction(transition = CFunction.Transition.NO_TRANSITION)
    public static native int mount(@CConst CCharPointer source, @CConst CCharPointer target, @CConst CCharPointer filesystemtype, @CUnsigned long mountflags, @CConst VoidPointer data);

    /**
     * Foreign call target of {@link #mountProcFS}: mounts the proc file system at {@code /proc}.
     */
    @SuppressWarnings("unused")
    @Uninterruptible(reason = "Thread state not yet set up.")
    @SubstrateForeignCallTarget(stubCallingConvention = false)
    private static int mountProcFSForeignCall() {
        // Returns the C mount result directly; 0 means success and the prologue treats anything
        // else as fatal.
        return mount(mountDevicePath.get(), mountTargetPath.get(), mountFileSystemType.get(), 0L, (VoidPointer) Word.nullPointer());
    }

    /**
     * Powers off the machine. Calls to this method are replaced by an invocation plugin with a
     * foreign call to {@link #rebootForeignCall}.
     */
    public static native int rebootKernelForeignCall();

    /**
     * Calls the C library {@code reboot} function with the given command.
     */
    @CFunction(transition = CFunction.Transition.NO_TRANSITION)
    public static native int reboot(int command);

    /**
     * Foreign call target of {@link #rebootKernelForeignCall}: issues the power-off command.
     */
    @SuppressWarnings("unused")
    @Uninterruptible(reason = "Thread state not yet set up.")
    @SubstrateForeignCallTarget(stubCallingConvention = false)
    private static int rebootForeignCall() {
        return reboot(LINUX_REBOOT_CMD_POWER_OFF);
    }

    /**
     * Prologue of {@link #run}: fixes the arguments and mounts the proc file system, failing
     * fatally if the mount does not succeed.
     */
    public static final class MountAndEnterCreateIsolatePrologue implements CEntryPointOptions.Prologue {

        private static final CGlobalData<CCharPointer> errorMessageMount = CGlobalDataFactory.createCString("Failed to mount proc file system.");

        /**
         * The prologue calls {@code mountProcFS} before any (uninterruptible) code of
         * {@code run} is executed.
         */
        @Uninterruptible(reason = "prologue")
        public static void enter(int argc, CCharPointerPointer argv) {
            // Arguments are rewritten before the mount and before JavaMainWrapper sees argv. A
            // failed mount ends the process with the mount return code as the exit status.
            fixArguments(argc, argv);
            int mountCode = mountProcFS();
            if (mountCode != 0) {
                CEntryPointActions.failFatally(mountCode, errorMessageMount.get());
            }
        }
    }

    /**
     * After the main method has returned, this epilogue powers off the virtualization machine.
     */
    public static final class RebootEpilogue implements CEntryPointOptions.Epilogue {

        @Uninterruptible(reason = "Epilogues must be uninterruptible.")
        static void leave() {
            // Runs after run returns, so the guest powers off instead of returning from the
            // program.
            rebootKernelForeignCall();
        }
    }

    /**
     * Rewrites every argument after the first in place: a single {@code delimiter} becomes
     * {@code character}, a doubled {@code delimiter} becomes one {@code delimiter}. Reading starts
     * at {@code srcpos} and writing at {@code dstpos}.
     */
    @Uninterruptible(reason = "Called by an uninterruptible function.")
    private static void fixArgumentsCharacter(int argc, CCharPointerPointer argv, char delimiter, char character, int srcpos, int dstpos) {
        // Index 0 is skipped, so argv[0] is never rewritten. dst never passes src, so the in-place
        // rewrite only shortens each string.
        for (int i = 1; i < argc; ++i) {
            CCharPointer arg = argv.read(i);
            int src = srcpos;
            int dst = dstpos;
            while (arg.read(src) != 0) {
                char currentChar = (char) arg.read(src);
                if (currentChar == delimiter) {
                    // Reading src + 1 stays inside the string because the current byte is not the
                    // terminator. At worst it reads the closing 0.
                    char nextChar = (char) arg.read(src + 1);
                    if (nextChar == delimiter) {
                        ++src;
                        arg.write(dst, (byte) delimiter);
                    } else {
                        arg.write(dst, (byte) character);
                    }
                } else {
                    arg.write(dst, (byte) currentChar);
                }
                ++src;
                ++dst;
            }
            arg.write(dst, (byte) 0);
        }
    }

    @Uninterruptible(reason = "Called by an uninterruptible function.")
    private static void fixArguments(int argc, CCharPointerPointer argv) {
        // The first pass starts reading at 1, so it drops each argument's first character as well.
        // "xa$b$$c" becomes "a b$c", and the second pass then turns "v%%1%2" into "v%1.2".
        fixArgumentsCharacter(argc, argv, '$', ' ', 1, 0);
        fixArgumentsCharacter(argc, argv, '%', '.', 0, 0);
    }

    /**
     * The entry point of the generated virtualization machine.
     */
    @CEntryPoint(include = CEntryPoint.NotIncludedAutomatically.class)
    @CEntryPointOptions(prologue = MountAndEnterCreateIsolatePrologue.class, epilogue = RebootEpilogue.class)
    @Uninterruptible(reason = "Thread state not set up yet.")
    public static int run(int argc, CCharPointerPointer argv) {
        // Returns the exit code of JavaMainWrapper.run; the epilogue powers off the machine after
        // this.
        return JavaMainWrapper.run(argc, argv);
    }
}
