// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.headers;

import org.graalvm.word.PointerBase;

public class Signal {
    public static int kill(int pid, int sig) {
        throw new UnsupportedOperationException("C functions exist only in a built image");
    }

    public static interface siginfo_t {

        /**
         * Always 0 here, unlike the real field.
         */
        default int si_code() {
            return 0;
        }

        /** The address of the faulting access. */
        default PointerBase si_addr() {
            throw new UnsupportedOperationException("C structures exist only in a built image");
        }
    }

    /** sigset_t * */
    public interface sigset_tPointer extends PointerBase {
    }

    public static native int sigprocmask(int how, sigset_tPointer set, sigset_tPointer oldset);
}
