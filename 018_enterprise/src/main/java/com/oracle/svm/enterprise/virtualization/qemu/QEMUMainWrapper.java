/*
 * Provides a C entry point, `run`, wrapped by a prologue and an epilogue. The prologue rewrites
 * the command-line arguments in place and fills the main isolate parameters from them. It then
 * mounts the proc file system at /proc and creates the isolate, failing fatally if either step
 * returns non-zero. `run` itself only delegates to `JavaMainWrapper.runCore`. Afterwards the
 * epilogue issues a Linux reboot using the power-off command. The mount and reboot helpers are
 * uninterruptible and call libc with no thread transition, because they run before thread state
 * exists.
 */
package com.oracle.svm.enterprise.virtualization.qemu;

import com.oracle.svm.core.JavaMainWrapper;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.c.CConst;
import com.oracle.svm.core.c.CGlobalData;
import com.oracle.svm.core.c.CGlobalDataFactory;
import com.oracle.svm.core.c.CUnsigned;
import com.oracle.svm.core.c.function.CEntryPointActions;
import com.oracle.svm.core.c.function.CEntryPointCreateIsolateParameters;
import com.oracle.svm.core.c.function.CEntryPointOptions;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;

import jdk.graal.compiler.word.Word;
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.nativeimage.c.function.CFunction;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.CCharPointerPointer;
import org.graalvm.nativeimage.c.type.VoidPointer;
import org.graalvm.word.LocationIdentity;
import org.graalvm.word.WordFactory;

public class QEMUMainWrapper {

    /**
     * The lookup is by method name string, so renaming `mountProcFSForeignCall` or
     * `rebootForeignCall` means updating these strings too.
     */
    static final SnippetRuntime.SubstrateForeignCallDescriptor mountProcFSDescriptor = SnippetRuntime.findForeignCall(QEMUMainWrapper.class, "mountProcFSForeignCall", false, LocationIdentity.any());
    static final SnippetRuntime.SubstrateForeignCallDescriptor rebootDescriptor = SnippetRuntime.findForeignCall(QEMUMainWrapper.class, "rebootForeignCall", false, LocationIdentity.any());

    /**
     * These strings live in image data as `CGlobalData`, so their raw pointers can be obtained
     * before any isolate exists.
     */
    private static final CGlobalData<CCharPointer> noneString;
    private static final CGlobalData<CCharPointer> procPath;
    private static final CGlobalData<CCharPointer> procName;

    static {
        Word.ensureInitialized();
        noneString = CGlobalDataFactory.createCString("none");
        procPath = CGlobalDataFactory.createCString("/proc");
        procName = CGlobalDataFactory.createCString("proc");
    }

    public static native int mountProcFS();

    @CFunction(transition = CFunction.Transition.NO_TRANSITION)
    public static native int mount(@CConst CCharPointer source, @CConst CCharPointer target, @CConst CCharPointer filesystemtype, @CUnsigned long mountflags, @CConst VoidPointer data);

    @Uninterruptible(reason = "Thread state not yet set up.")
    @SubstrateForeignCallTarget(stubCallingConvention = false)
    private static int mountProcFSForeignCall() {
        // Equivalent to `mount("none", "/proc", "proc", 0, NULL)`: no mount flags and no extra
        // data. Its return value becomes the `mountCode` the prologue checks against 0.
        return mount(noneString.get(), procPath.get(), procName.get(), 0, WordFactory.nullPointer());
    }

    public static native int rebootKernelForeignCall();

    @CFunction(transition = CFunction.Transition.NO_TRANSITION)
    public static native int reboot(int cmd);

    // Linux reboot command that powers the machine off.
    private static final int rebootMagic = 0x4321FEDC;

    @Uninterruptible(reason = "Thread state not yet set up.")
    @SubstrateForeignCallTarget(stubCallingConvention = false)
    private static int rebootForeignCall() {
        // Returns the result of `reboot`; the epilogue's `leave` discards what it gets back.
        return reboot(rebootMagic);
    }

    public final static class Prologue {

        private static final CGlobalData<CCharPointer> isolateFailureMessage = CGlobalDataFactory.createCString("Failed to create a new Isolate.");
        private static final CGlobalData<CCharPointer> mountFailureMessage = CGlobalDataFactory.createCString("Failed to mount proc file system.");

        /**
         * Order matters here: arguments are rewritten before `argv` goes into the parameters, so
         * the isolate sees the rewritten strings. Proc is also mounted before the isolate is
         * created.
         */
        public static void enter(int argc, CCharPointerPointer argv) {
            QEMUMainWrapper.rewriteArgs(argc, argv);
            CEntryPointCreateIsolateParameters parameters = JavaMainWrapper.MAIN_ISOLATE_PARAMETERS.get();
            parameters.setVersion(3);
            parameters.setArgc(argc);
            parameters.setArgv(argv);
            int mountCode = mountProcFS();
            if (mountCode != 0) {
                // A mount failure reports the mount call's own return code as the failure code.
                CEntryPointActions.failFatally(mountCode, mountFailureMessage.get());
            }
            int code = CEntryPointActions.enterCreateIsolate(parameters);
            if (code != 0) {
                CEntryPointActions.failFatally(code, isolateFailureMessage.get());
            }
        }
    }

    public final static class Epilogue {

        /**
         * Runs after `runCore` returns; the reboot call's result is ignored.
         */
        static void leave() {
            rebootKernelForeignCall();
        }
    }

    @Uninterruptible(reason = "Called by an uninterruptible function.")
    private static void replaceChars(int argc, CCharPointerPointer argv, char inChar, char outChar, int j, int k) {
        for (int i = 1; i < argc; i++) {
            int p = j, q = k;
            CCharPointer arg = argv.read(i);
            while (arg.read(p) != 0) {
                char cur = (char) arg.read(p);
                if (cur == inChar) {
                    char next = (char) arg.read(p + 1);
                    if (next == inChar) {
                        ++p;
                        arg.write(q, (byte) inChar);
                    } else {
                        arg.write(q, (byte) outChar);
                    }
                } else {
                    arg.write(q, (byte) cur);
                }
                ++p;
                ++q;
            }
            arg.write(q, (byte) 0);
        }
    }

    /**
     * The '$' pass runs first and also drops each argument's leading character. The '%' pass then
     * works on the already shortened strings, so "y50%25" ends up as "50.25".
     */
    @Uninterruptible(reason = "Called by an uninterruptible function.")
    private static void rewriteArgs(int argc, CCharPointerPointer argv) {
        // Drop the first character, then turn '$$' into '$' and a single '$' into ' '
        replaceChars(argc, argv, '$', ' ', 1, 0);
        // Turn '%%' into '%' and a single '%' into '.'
        replaceChars(argc, argv, '%', '.', 0, 0);
    }

    /**
     * The exit code returned to the caller is whatever `runCore` returns; the prologue runs before
     * it and the epilogue after it.
     */
    @CEntryPoint
    @CEntryPointOptions(prologue = Prologue.class, epilogue = Epilogue.class, include = CEntryPointOptions.NotIncludedAutomatically.class)
    public static int run(int argc, CCharPointerPointer argv) {
        return JavaMainWrapper.runCore();
    }
}
