package com.oracle.svm.enterprise.gc.g1;

import org.graalvm.nativeimage.IsolateThread;
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.nativeimage.c.function.CEntryPointLiteral;
import org.graalvm.nativeimage.c.function.CFunctionPointer;
import org.graalvm.word.PointerBase;

/**
 * The entry points through which the native G1 library asks the image for its roots: the
 * references held by threads, by stack frames, by the image heap and by compiled code.
 * AllocationState hands them over when it creates the heap. The library's calling contract for
 * them is not part of this tree: each one refuses.
 */
final class G1RootCallbacks {
    static final CEntryPointLiteral<CFunctionPointer> VISIT_THREAD_ROOTS = literal("visitThreadRoots");
    static final CEntryPointLiteral<CFunctionPointer> VISIT_STACK_FRAMES = literal("visitStackFrames");
    static final CEntryPointLiteral<CFunctionPointer> VISIT_IMAGE_HEAP_ROOTS = literal("visitImageHeapRoots");
    static final CEntryPointLiteral<CFunctionPointer> VISIT_CODE_ROOTS = literal("visitCodeRoots");

    private G1RootCallbacks() {
    }

    private static CEntryPointLiteral<CFunctionPointer> literal(String name) {
        return CEntryPointLiteral.create(G1RootCallbacks.class, name, IsolateThread.class, PointerBase.class);
    }

    /**
     * This entry point is not published as a symbol. The library reaches it only through the
     * pointer in VISIT_THREAD_ROOTS.
     */
    @CEntryPoint(publishAs = CEntryPoint.Publish.NotPublished)
    static void visitThreadRoots(IsolateThread thread, PointerBase closure) {
        throw refused("visitThreadRoots");
    }

    @CEntryPoint(publishAs = CEntryPoint.Publish.NotPublished)
    static void visitStackFrames(IsolateThread thread, PointerBase closure) {
        throw refused("visitStackFrames");
    }

    @CEntryPoint(publishAs = CEntryPoint.Publish.NotPublished)
    static void visitImageHeapRoots(IsolateThread thread, PointerBase closure) {
        throw refused("visitImageHeapRoots");
    }

    @CEntryPoint(publishAs = CEntryPoint.Publish.NotPublished)
    static void visitCodeRoots(IsolateThread thread, PointerBase closure) {
        throw refused("visitCodeRoots");
    }

    /**
     * This returns the exception rather than throwing it, so callers write throw refused(...) and
     * the compiler sees that the call never returns.
     */
    static UnsupportedOperationException refused(String name) {
        return new UnsupportedOperationException("the G1 library's " + name + " callback is not part of this tree");
    }
}
