/*
 * Gives native code a view of a primitive Java array through an unmanaged copy rather than the
 * heap array itself. The copy is made when the view is created. Writes through its addresses reach
 * the heap array only through syncToHeap, which close calls when the view was created for reading
 * and writing; close then frees the copy.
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

import jdk.graal.compiler.word.Word;

import org.graalvm.word.PointerBase;

class CopiedPrimitiveArrayViewSupport implements PrimitiveArrayViewSupport {

    static class CopiedPrimitiveArrayView implements PrimitiveArrayView {

        protected final Object array;
        protected final UnmanagedPrimitiveArray<?> nativeCopy;
        protected final boolean syncOnClose;

        /**
         * A null array is allowed and gives a view with a null native pointer, on which
         * syncToHeap, untrack and close do nothing.
         */
        CopiedPrimitiveArrayView(Object array, boolean syncOnClose) {
            VMError.guarantee(array == null || LayoutEncoding.isPrimitiveArray(KnownIntrinsics.readHub(array).getLayoutEncoding()),
                            "Copied primitive array view only supports primitive array references.");
            this.array = array;
            this.syncOnClose = syncOnClose;
            if (array != null) {
                // The copy has the same length and element type as the heap array: an int[4], for
                // example, gives a native buffer of four ints holding the same values.
                nativeCopy = UnmanagedPrimitiveArrays.createArray(Array.getLength(array), array.getClass(), NmtCategory.Internal);
                UnmanagedPrimitiveArrays.copyFromHeap(array, 0, nativeCopy, 0, Array.getLength(array));
            } else {
                nativeCopy = Word.nullPointer();
            }
        }

        @Override
        public void syncToHeap() {
            if (array != null) {
                UnmanagedPrimitiveArrays.compareOrCopyToHeap(nativeCopy, 0, array, 0, Array.getLength(array));
            }
        }

        @Override
        public void untrack() {
            if (array != null) {
                UnmanagedPrimitiveArrays.untrackUnmanagedArray(nativeCopy);
            }
        }

        @Override
        public void close() {
            // Syncing has to come before the release, because once the native copy is released
            // there is nothing left to copy back from.
            if (array != null) {
                if (syncOnClose) {
                    syncToHeap();
                }
                UnmanagedPrimitiveArrays.releaseUnmanagedArray(nativeCopy);
            }
        }

        @Override
        public boolean isCopy() {
            return true;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends PointerBase> T addressOfArrayElement(int index) {
            if (array == null) {
                throw new NullPointerException("Internal array is null");
            }
            // The element layout comes from the heap array's hub, but the address is computed
            // inside the native copy, so index 2 of an int[] points at the third int of the copy.
            DynamicHub hub = KnownIntrinsics.readHub(array);
            return (T) UnmanagedPrimitiveArrays.getAddressOf(nativeCopy, hub.getLayoutEncoding(), index);
        }
    }

    @Override
    public PrimitiveArrayView createForReading(Object obj) {
        return new CopiedPrimitiveArrayView(obj, false);
    }

    @Override
    public PrimitiveArrayView createForReadingAndWriting(Object obj) {
        return new CopiedPrimitiveArrayView(obj, true);
    }
}
