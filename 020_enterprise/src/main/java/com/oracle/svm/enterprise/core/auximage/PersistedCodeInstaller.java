/*
 * Installs, at run time, the machine code and metadata persisted with auxiliary image handles.
 * installAll first clears the address of every handle. If the current runtime flags do not cover
 * the flags recorded in the state, it invalidates every handle. Otherwise it installs each
 * persisted handle through a fresh installer. It then notifies every code observer. Installing
 * copies two relocated byte regions into new code memory, makes the first region executable and
 * read-only, and builds a CodeInfo from image-heap arrays. It hands that CodeInfo to the base
 * installer while the info is tethered.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.RuntimeAssertionsSupport;
import com.oracle.svm.core.c.NonmovableArray;
import com.oracle.svm.core.c.NonmovableArrays;
import com.oracle.svm.core.code.AbstractRuntimeCodeInstaller;
import com.oracle.svm.core.code.CodeInfo;
import com.oracle.svm.core.code.CodeInfoAccess;
import com.oracle.svm.core.code.InstalledCodeObserverSupport;
import com.oracle.svm.core.code.RuntimeCodeInfoAccess;
import com.oracle.svm.core.code.UntetheredCodeInfoAccess;
import com.oracle.svm.core.option.RuntimeOptionValues;
import com.oracle.svm.core.os.CommittedMemoryProvider;
import com.oracle.svm.core.util.UnsignedUtils;

import java.nio.ByteBuffer;
import java.util.EnumSet;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.debug.Indent;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.c.type.CTypeConversion;
import org.graalvm.word.Pointer;
import org.graalvm.word.WordFactory;

/**
 * Installs the persisted code of an {@link AuxiliaryInstalledCode} at run time.
 */
final class PersistedCodeInstaller extends AbstractRuntimeCodeInstaller {
    /**
     * The handle whose bytes and encodings this instance installs; installAll creates one instance
     * per persisted handle.
     */
    private final AuxiliaryInstalledCode persistedCode;

    static void installAll(AuxiliaryImageState state) {
        // Addresses are cleared for all handles first, so a handle that is neither invalidated nor
        // persisted is left without an address.
        for (ImageSupport handle : state.heapRoots) {
            handle.installedCode.clearAddress();
        }

        EnumSet currentFlags = RuntimeCodeCompilationSupport.currentRuntimeFlags();
        // Persisted code is only usable if the current flags include all flags it was compiled with
        boolean assumptionsViolated = state.flags == null || currentFlags == null || !currentFlags.containsAll(state.flags);
        for (ImageSupport handle : state.heapRoots) {
            // On a violation every handle is invalidated, persisted or not, and nothing is
            // installed.
            if (assumptionsViolated) {
                handle.installedCode.invalidate();
            } else if (handle.isPersisted()) {
                new PersistedCodeInstaller((AuxiliaryInstalledCode) handle).installPersistedCode();
            }
        }

        // Observers are notified even when every handle was invalidated.
        for (AuxiliaryImageCodeObserver observer : state.codeObservers) {
            observer.onAllAuxiliaryImageCodeInstalled();
        }
    }

    private PersistedCodeInstaller(AuxiliaryInstalledCode persistedCode) {
        this.persistedCode = persistedCode;
    }

    private void installPersistedCode() {
        try (DebugContext debug = new DebugContext.Builder(RuntimeOptionValues.singleton()).build()) {
            // The primary region starts at offset 0. The secondary region starts at
            // relocationBoundary, not at primarySize, so there can be a gap between the two
            // regions.
            int primarySize = persistedCode.relocationBytes.length;
            int secondaryOffset = persistedCode.relocationBoundary;
            int secondarySize = persistedCode.relocationSecondaryBytes.length;

            // The allocation reaches the end of the secondary region, rounded up to the commit
            // granularity. For example, boundary 8192, 100 secondary bytes and granularity 4096
            // give 8292, which rounds up to 12288.
            int allocationSize = UnsignedUtils.safeToInt(
                            UnsignedUtils.roundUp(WordFactory.unsigned(secondaryOffset + secondarySize), CommittedMemoryProvider.get().getGranularity()));
            Pointer codeAddress = allocateCodeMemory(allocationSize);

            ByteBuffer codeBuffer = CTypeConversion.asByteBuffer(codeAddress, allocationSize);
            codeBuffer.put(persistedCode.relocationBytes);
            // Only the primary bytes are made executable and read-only. The secondary bytes are
            // written after this call, into memory that this call does not cover.
            makeCodeMemoryExecutableReadOnly(codeAddress, WordFactory.unsigned(primarySize));

            // Jumps to the boundary; any bytes between primarySize and the boundary are not
            // written here.
            codeBuffer.position(persistedCode.relocationBoundary);
            codeBuffer.put(persistedCode.relocationSecondaryBytes);

            final NonmovableArray codeObserverHandles;
            try (Indent indent = debug.logAndIndent("Registering code observers while installing persisted method %s", persistedCode.name)) {
                InstalledCodeObserverSupport observerSupport = ImageSingletons.lookup(InstalledCodeObserverSupport.class);
                // Observers are given only the primary code range, from codeAddress for
                // primarySize bytes.
                codeObserverHandles = InstalledCodeObserverSupport.installObservers(observerSupport.createObservers(debug, persistedCode.method, null, codeAddress, primarySize));
            }
            CodeInfo codeInfo = RuntimeCodeInfoAccess.allocateMethodInfo(NonmovableArrays.fromImageHeap(persistedCode.heapData));

            // The tether is released in finally, so it is let go even if initialization or
            // installation throws.
            Object tether = UntetheredCodeInfoAccess.getTetherUnsafe(codeInfo);
            try {
                RuntimeCodeInfoAccess.initialize(codeInfo, codeAddress, persistedCode.codeEntryPointOffset, primarySize, secondaryOffset, secondarySize, allocationSize, persistedCode.tier,
                                codeObserverHandles, true);
                RuntimeCodeInfoAccess.setCodeObjectConstantsInfo(codeInfo,
                                NonmovableArrays.fromImageHeap(persistedCode.codeConstantsReferenceMap),
                                persistedCode.codeConstantsReferenceMapIndex);

                CodeInfoAccess.setState(codeInfo, 1);
                CodeInfoAccess.setEncodings(codeInfo,
                                NonmovableArrays.fromImageHeap(persistedCode.objectConstants),
                                NonmovableArrays.fromImageHeap(persistedCode.classes),
                                NonmovableArrays.fromImageHeap(persistedCode.memberNames),
                                NonmovableArrays.fromImageHeap(persistedCode.otherStrings),
                                NonmovableArrays.fromImageHeap(persistedCode.methodTable),
                                persistedCode.methodTableFirstId);
                CodeInfoAccess.setFrameInfo(codeInfo, NonmovableArrays.fromImageHeap(persistedCode.frameInfoEncodings));
                CodeInfoAccess.setCodeInfo(codeInfo,
                                NonmovableArrays.fromImageHeap(persistedCode.codeInfoIndex),
                                NonmovableArrays.fromImageHeap(persistedCode.codeInfoEncodings),
                                NonmovableArrays.fromImageHeap(persistedCode.stackReferenceMap));
                RuntimeCodeInfoAccess.setDeoptimizationMetadata(codeInfo,
                                NonmovableArrays.fromImageHeap(persistedCode.deoptStartOffsets),
                                NonmovableArrays.fromImageHeap(persistedCode.deoptEncodings),
                                NonmovableArrays.fromImageHeap(persistedCode.deoptObjectConstants));
                // Every encoding is set on codeInfo before this call, which installs the prepared
                // code into the handle's installed code.
                doInstallPreparedAndTethered(persistedCode.method, codeInfo, persistedCode.installedCode);

                // When assertions are wanted, checks that the objects referenced by the code info
                // lie in the image heap.
                if (haveAssertions()) {
                    RuntimeCodeInfoAccess.guaranteeAllObjectsInImageHeap(codeInfo);
                }
            } finally {
                CodeInfoAccess.releaseTether(codeInfo, tether);
            }
        }
    }

    /**
     * Folded to a constant at image build time. AssertionsFlagReplacement pushes this same value
     * into compiled graphs.
     */
    @Fold
    static boolean haveAssertions() {
        return RuntimeAssertionsSupport.singleton().desiredAssertionStatus(CodeInfoAccess.class);
    }
}
