package com.oracle.svm.enterprise.core.posix.mpk;

import com.oracle.svm.core.posix.headers.Signal;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.c.CContext;
import org.graalvm.nativeimage.c.constant.CConstant;
import org.graalvm.nativeimage.c.function.CFunction;
import org.graalvm.nativeimage.c.struct.CField;
import org.graalvm.nativeimage.c.struct.CStruct;
import org.graalvm.nativeimage.c.type.VoidPointer;
import org.graalvm.word.PointerBase;
import org.graalvm.word.UnsignedWord;

/**
 * This class contains definitions of libc APIs which are available only on Linux, on
 * implementations supporting memory protection keys.
 */

@CContext(MpkDirectives.class)
@Platforms(Platform.LINUX_AMD64.class)
class LinuxExtendedHeaders {

    @CConstant
    native public static int PKEY_DISABLE_ACCESS();

    @CConstant
    native public static int PKEY_DISABLE_WRITE();

    @CConstant
    native public static int SEGV_PKUERR();

    /**
     * Native protection key functions of libc.
     */
    public static class PkeyNatives {
        /**
         * These calls make no thread state transition, which is what lets the uninterruptible
         * methods of MpkVirtualMemoryProvider call them.
         */
        @CFunction(transition = CFunction.Transition.NO_TRANSITION)
        native public static int pkey_mprotect(PointerBase addr, UnsignedWord len, int prot,
                        int pkey);

        /**
         * Returns the new key, or -1 on failure. The caller passes zero flags and zero access
         * rights, so the new key starts with no access restriction.
         */
        @CFunction(transition = CFunction.Transition.NO_TRANSITION)
        native public static int pkey_alloc(UnsignedWord flags, UnsignedWord accessRights);

        @CFunction(transition = CFunction.Transition.NO_TRANSITION)
        native public static int pkey_free(int pkey);
    }

    /**
     * View of siginfo_t that also exposes the fields of a protection key fault.
     */
    @CStruct("siginfo_t")
    public interface segv_siginfo_t extends Signal.siginfo_t {

        @CField
        int si_signo();

        @CField
        int si_errno();

        @CField
        int si_code();

        /**
         * Meaningful only when si_code equals SEGV_PKUERR. Both readers check that first.
         */
        @CField
        int si_pkey();

        @CField
        VoidPointer si_addr();
    }
}
