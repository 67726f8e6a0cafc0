// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.headers;

import org.graalvm.nativeimage.c.type.CIntPointer;

/** The socket functions of sys/socket.h: C functions, bound only in a built image. */
public class Socket {
    public static native int socketpair(int domain, int type, int protocol, CIntPointer sv);
}
