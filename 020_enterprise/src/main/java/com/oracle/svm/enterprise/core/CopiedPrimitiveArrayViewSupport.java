/*
 * Gives native code views of primitive Java arrays that point into an unmanaged copy rather than
 * into the heap array. A view copies the whole array out when it is created and hands out element
 * addresses inside that copy. On close, a read-write view writes the copy back to the heap array
 * and a read-only view drops it; both then release the native memory. A null array yields a view
 * with a null copy whose operations do nothing, except element addressing, which throws.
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
import com.oracle.svm.core.util.VMError;

import java.lang.reflect.Array;

import org.graalvm.word.PointerBase;
import org.graalvm.word.WordFactory;

class CopiedPrimitiveArrayViewSupport implements PrimitiveArrayViewSupport {
    static class CopiedPrimitiveArrayView implements PrimitiveArrayView {
        protected final Object array;
        protected final UnmanagedPrimitiveArray<?> unmanagedCopy;
        protected final boolean writeBack;

        CopiedPrimitiveArrayView(Object array, boolean writeBack) {
            // Null passes this check, but a non-primitive array such as Object[] fails here before
            // any native memory is allocated.
            VMError.guarantee(array == null || LayoutEncoding.isPrimitiveArray(KnownIntrinsics.readHub(array).getLayoutEncoding()),
                            "Copied primitive array view only supports primitive array references.");
            this.array = array;
            this.writeBack = writeBack;
            if (array != null) {
                // The copy has the same length and element class as the source and is accounted
                // under the internal native-memory category.
                this.unmanagedCopy = UnmanagedPrimitiveArrays.createArray(Array.getLength(array), array.getClass(), NmtCategory.Internal);
                UnmanagedPrimitiveArrays.copyFromHeap(array, 0, unmanagedCopy, 0, Array.getLength(array));
            } else {
                this.unmanagedCopy = WordFactory.nullPointer();
            }
        }

        @Override
        public void syncToHeap() {
            if (array != null) {
                UnmanagedPrimitiveArrays.compareOrCopyToHeap(unmanagedCopy, 0, array, 0, Array.getLength(array));
            }
        }

        @Override
        public void untrack() {
            if (array != null) {
                UnmanagedPrimitiveArrays.untrackUnmanagedArray(unmanagedCopy);
            }
        }

        @Override
        public void close() {
            // Write-back must happen before release because the copy is gone afterwards. Once
            // closed, the view's addresses must no longer be used.
            if (array != null) {
                if (writeBack) {
                    syncToHeap();
                }
                UnmanagedPrimitiveArrays.releaseUnmanagedArray(unmanagedCopy);
            }
        }

        @Override
        public boolean isCopy() {
            return true;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends PointerBase> T addressOfArrayElement(int wantedIndex) {
            if (array == null) {
                throw new NullPointerException("Internal array is null");
            }
            // The layout encoding comes from the heap array's hub. This is why the heap reference
            // is kept even though the returned addresses point into the copy.
            DynamicHub hub = KnownIntrinsics.readHub(array);
            return (T) UnmanagedPrimitiveArrays.getAddressOf(unmanagedCopy, hub.getLayoutEncoding(), wantedIndex);
        }
    }

    @Override
    public PrimitiveArrayView createForReading(Object array) {
        // A false writeBack means close discards any changes native code made to the copy.
        return new CopiedPrimitiveArrayView(array, false);
    }

    @Override
    public PrimitiveArrayView createForReadingAndWriting(Object array) {
        return new CopiedPrimitiveArrayView(array, true);
    }
}
