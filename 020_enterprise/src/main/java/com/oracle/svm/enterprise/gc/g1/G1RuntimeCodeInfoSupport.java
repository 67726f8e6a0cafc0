/*
 * Hooks the G1 collector into the handling of runtime-compiled code. When code is installed, each
 * register method passes that code's CodeInfo straight to G1NativeBridge. An unpublished entry
 * point, reachable through cleanCodeCacheLiteral, runs one shared RuntimeCodeCacheCleaner over all
 * runtime-compiled methods during GC.
 */
package com.oracle.svm.enterprise.gc.g1;

import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.code.CodeInfo;
import com.oracle.svm.core.code.RuntimeCodeInfoMemory;
import com.oracle.svm.core.graal.RuntimeCompilation;
import com.oracle.svm.core.heap.RuntimeCodeCacheCleaner;
import com.oracle.svm.core.heap.RuntimeCodeInfoGCSupport;
import com.oracle.svm.enterprise.gc.g1.nativelib.G1NativeBridge;

import org.graalvm.nativeimage.IsolateThread;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.nativeimage.c.function.CEntryPointLiteral;
import org.graalvm.nativeimage.c.function.CFunctionPointer;
import org.graalvm.word.PointerBase;

public class G1RuntimeCodeInfoSupport extends RuntimeCodeInfoGCSupport {

    /**
     * A single cleaner is created at class initialization and reused by every cleanCodeCache call.
     */
    private static final RuntimeCodeCacheCleaner cleaner = new RuntimeCodeCacheCleaner();


    /**
     * Only usable at image build time, so the instance is created while the image is being built
     * and not at run time.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public G1RuntimeCodeInfoSupport() {
    }

    /**
     * Because callerMustBe = true, callers must also be uninterruptible, so no safepoint can come
     * between installing code and handing its metadata to the bridge.
     */
    @Override
    @Uninterruptible(reason = "Called when installing code.", callerMustBe = true)
    public void registerObjectFields(CodeInfo info) {
        G1NativeBridge.registerObjectFields(info);
    }

    @Override
    @Uninterruptible(reason = "Called when installing code.", callerMustBe = true)
    public void registerCodeConstants(CodeInfo info) {
        G1NativeBridge.registerCodeConstants(info);
    }

    @Override
    @Uninterruptible(reason = "Called when installing code.", callerMustBe = true)
    public void registerFrameMetadata(CodeInfo info) {
        G1NativeBridge.registerFrameMetadata(info);
    }

    @Override
    @Uninterruptible(reason = "Called when installing code.", callerMustBe = true)
    public void registerDeoptMetadata(CodeInfo info) {
        G1NativeBridge.registerDeoptMetadata(info);
    }

    /**
     * Null when runtime compilation is disabled, so users must check before using it. Otherwise it
     * looks up cleanCodeCache by name and parameter types, which must keep matching that method's
     * signature.
     */
    public final CEntryPointLiteral<CFunctionPointer> cleanCodeCacheLiteral = RuntimeCompilation.isEnabled() ? CEntryPointLiteral.create(G1RuntimeCodeInfoSupport.class, "cleanCodeCache", PointerBase.class, IsolateThread.class) : null;

    /**
     * Not exported as a symbol and only included when CleanCodeCacheGate allows it; neither
     * parameter is used by the body.
     */
    @CEntryPoint(include = CleanCodeCacheGate.class, publishAs = CEntryPoint.Publish.NotPublished)
    public static void cleanCodeCache(PointerBase icBase, IsolateThread thread) {
        /* Runs the code cache cleaner over the runtime-compiled methods during GC. */
        RuntimeCodeInfoMemory.singleton().walkRuntimeMethodsDuringGC(cleaner);
    }

}
