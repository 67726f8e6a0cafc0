/*
 * Provides primitive array views that work on an unmanaged native copy instead of on the heap
 * array. Each view copies the whole array out when it is created. On close, a read-only view
 * discards the copy, while a read-write view first writes it back with compareOrCopyToHeap. A null
 * array gives a view that holds a null pointer, and its sync, untrack and close do nothing. The
 * singleton is used only at run time and is installed in the initial layer only.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.c.UnmanagedPrimitiveArray;
import com.oracle.svm.core.c.UnmanagedPrimitiveArrays;
import com.oracle.svm.core.handles.PrimitiveArrayView;
import com.oracle.svm.core.handles.PrimitiveArrayViewSupport;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.hub.LayoutEncoding;
import com.oracle.svm.core.nmt.NmtCategory;
import com.oracle.svm.core.snippets.KnownIntrinsics;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonLayeredInstallationKind;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.oracle.svm.shared.util.VMError;

import java.lang.reflect.Array;

import org.graalvm.word.PointerBase;
import org.graalvm.word.impl.Word;

@SingletonTraits(access = BuiltinTraits.RuntimeAccessOnly.class, layeredCallbacks = BuiltinTraits.SingleLayer.class, layeredInstallationKind = SingletonLayeredInstallationKind.InitialLayerOnly.class)
class CopiedPrimitiveArrayViewSupportImpl implements PrimitiveArrayViewSupport {

    /**
     * One view per array. It holds the heap array, its native copy and a flag for whether close
     * writes back; close is what releases the native memory.
     */
    static class CopiedPrimitiveArrayDataRefImpl implements PrimitiveArrayView {
        protected final Object array;
        /**
         * The copy is created from the array's length and class, or it is the null pointer when
         * array is null.
         */
        protected final UnmanagedPrimitiveArray<?> t;
        protected final boolean commit;

        CopiedPrimitiveArrayDataRefImpl(Object array, boolean commit) {
            // A null array is tracked as a null view; only non-null arrays have a hub to check.
            if (array != null) {
                // Object arrays and non-array objects fail this guarantee before any native memory
                // is allocated.
                final DynamicHub arrayHub = KnownIntrinsics.readHub(array);
                VMError.guarantee(
                        LayoutEncoding.isPrimitiveArray(arrayHub.getLayoutEncoding()),
                        "Copied primitive array view only supports primitive array references.");
            }

            this.array = array;
            this.commit = commit;
            if (array != null) {
                // Copies every element; for example, an int[4] yields a four-element native array
                // filled from indices 0 to 3.
                this.t = UnmanagedPrimitiveArrays.createArray(Array.getLength(array), array.getClass(), NmtCategory.Internal);
                UnmanagedPrimitiveArrays.copyFromHeap(array, 0, t, 0, Array.getLength(array));
            } else {
                this.t = Word.nullPointer();
            }
        }

        @Override
        public void syncToHeap() {
            if (array != null) {
                // Writes the native contents back over the whole heap array. The copy stays
                // allocated, so this can run several times before close.
                UnmanagedPrimitiveArrays.compareOrCopyToHeap(t, 0, array, 0, Array.getLength(array));
            }
        }

        @Override
        public void untrack() {
            if (array != null) {
                // Unlike close, this neither writes back nor calls releaseUnmanagedArray.
                UnmanagedPrimitiveArrays.untrackUnmanagedArray(t);
            }
        }

        @Override
        public void close() {
            if (array != null) {
                // Write-back comes before release because syncToHeap reads from t; reversing the
                // two would read freed memory.
                if (commit) {
                    syncToHeap();
                }
                UnmanagedPrimitiveArrays.releaseUnmanagedArray(t);
            }
        }

        @Override
        public boolean isCopy() {
            // Returns true even for a null array. Changes made through element addresses reach the
            // heap only through syncToHeap or a committing close.
            return true;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends PointerBase> T addressOfArrayElement(int index) {
            // A null view has no copy to address, so it throws rather than return a pointer.
            if (array == null) {
                throw new NullPointerException("Internal array is null");
            }
            DynamicHub arrayHub = KnownIntrinsics.readHub(array);
            // The heap array's layout encoding is passed with the index, so the copy is addressed
            // with the same element layout as the original.
            return (T) UnmanagedPrimitiveArrays.getAddressOf(t, arrayHub.getLayoutEncoding(), index);
        }
    }

    @Override
    public PrimitiveArrayView createForReading(Object object) {
        // Read-only: close frees the copy without writing back, so any edits made to it are lost.
        return new CopiedPrimitiveArrayDataRefImpl(object, false);
    }

    @Override
    public PrimitiveArrayView createForReadingAndWriting(Object object) {
        // Read-write: close writes the copy back into the heap array before freeing it.
        return new CopiedPrimitiveArrayDataRefImpl(object, true);
    }
}
