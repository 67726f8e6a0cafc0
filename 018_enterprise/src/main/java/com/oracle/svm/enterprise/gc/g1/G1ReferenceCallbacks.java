package com.oracle.svm.enterprise.gc.g1;

import org.graalvm.nativeimage.IsolateThread;
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.nativeimage.c.function.CEntryPointLiteral;
import org.graalvm.nativeimage.c.function.CFunctionPointer;
import org.graalvm.word.PointerBase;

/**
 * The entry points through which the native G1 library hands the image the java.lang.ref
 * references it found: one discovered, the discovered ones processed, the cleared ones enqueued.
 * AllocationState hands them over when it creates the heap. The library's calling contract for
 * them is not part of this tree: each one refuses.
 */
final class G1ReferenceCallbacks {
    /**
     * Each literal is resolved by name, so the name must match a method below that takes
     * (IsolateThread, PointerBase).
     */
    static final CEntryPointLiteral<CFunctionPointer> DISCOVER_REFERENCE = literal("discoverReference");
    static final CEntryPointLiteral<CFunctionPointer> PROCESS_REFERENCES = literal("processReferences");
    static final CEntryPointLiteral<CFunctionPointer> ENQUEUE_REFERENCES = literal("enqueueReferences");

    private G1ReferenceCallbacks() {
    }

    private static CEntryPointLiteral<CFunctionPointer> literal(String name) {
        return CEntryPointLiteral.create(G1ReferenceCallbacks.class, name, IsolateThread.class, PointerBase.class);
    }

    /**
     * This entry point is not published as a symbol and is reached only through the pointer handed
     * to the library.
     */
    @CEntryPoint(publishAs = CEntryPoint.Publish.NotPublished)
    static void discoverReference(IsolateThread thread, PointerBase reference) {
        // The exception comes from G1RootCallbacks.refused so that both classes report it the same
        // way.
        throw G1RootCallbacks.refused("discoverReference");
    }

    @CEntryPoint(publishAs = CEntryPoint.Publish.NotPublished)
    static void processReferences(IsolateThread thread, PointerBase closure) {
        throw G1RootCallbacks.refused("processReferences");
    }

    @CEntryPoint(publishAs = CEntryPoint.Publish.NotPublished)
    static void enqueueReferences(IsolateThread thread, PointerBase list) {
        throw G1RootCallbacks.refused("enqueueReferences");
    }
}
