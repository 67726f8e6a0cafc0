/*
 * Issues mmap as a GraalOS visor call through a raw syscall, with the call number read as a C
 * constant from <graalos/syscall.h>. A kernel-style error result is converted into the libc
 * convention of setting errno and returning all ones, which is the value callers compare against
 * MAP_FAILED.
 */
package com.oracle.svm.enterprise.core.posix.graalos;

import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.headers.LibC;
import com.oracle.svm.enterprise.core.RuntimeOptions;
import com.oracle.svm.enterprise.core.posix.headers.SyscallHeaders;

import java.util.Collections;
import java.util.List;

import org.graalvm.nativeimage.c.CContext;
import org.graalvm.nativeimage.c.constant.CConstant;
import org.graalvm.word.Pointer;
import org.graalvm.word.PointerBase;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordFactory;

public class MmapSyscalls {

    /**
     * The C context is enabled only when the GraalOS runtime option is set, so the constant is
     * resolved only in that configuration.
     */
    public static class MmapDirectives implements CContext.Directives {
        @Override
        public boolean isInConfiguration() {
            return RuntimeOptions.GraalOS.getValue();
        }

        @Override
        public List<String> getHeaderFiles() {
            return Collections.singletonList("<graalos/syscall.h>");
        }
    }

    @CContext(MmapDirectives.class)
    static class VisorCallConstants {
        @CConstant("__VISORCALL_MMAP_RELOC")
        static native long __VISORCALL_MMAP_RELOC();
    }

    /* Results in the top 4095 values of the word range are negated errno values. */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static UnsignedWord checkSyscallResult(UnsignedWord result) {
        // As an unsigned word, -4096 is the maximum minus 4095, so aboveThan accepts exactly the
        // results -4095 through -1; for example, a raw -12 sets errno to 12 and returns -1.
        UnsignedWord maxErrno = WordFactory.unsigned(-4096L);
        if (result.aboveThan(maxErrno)) {
            LibC.setErrno((int) -result.rawValue());
            return WordFactory.unsigned(-1);
        } else {
            return result;
        }
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public static Pointer mmap(PointerBase start, UnsignedWord length, int prot, int flags, int fd, long offset) {
        // Word arguments go to the syscall as raw values, and the checked result is reinterpreted
        // as a pointer.
        return WordFactory.pointer(checkSyscallResult(SyscallHeaders.Syscalls.syscall(VisorCallConstants.__VISORCALL_MMAP_RELOC(), start.rawValue(),
                        length.rawValue(), prot, flags, fd, offset)).rawValue());
    }
}
