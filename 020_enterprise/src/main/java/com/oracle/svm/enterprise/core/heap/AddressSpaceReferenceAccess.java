/*
 * Reports the address space size for references, capped by the MaxReservedAddressSpaceSize option
 * and reduced by the heap's preferred alignment on GraalOS. Because the method is @Fold, it is
 * evaluated at build time and its value is embedded as a constant.
 */
package com.oracle.svm.enterprise.core.heap;

import com.oracle.svm.core.genscavenge.HeapImpl;
import com.oracle.svm.core.heap.ReferenceAccessImpl;
import com.oracle.svm.core.util.UnsignedUtils;
import com.oracle.svm.enterprise.core.EnterpriseCoreOptions;

import jdk.graal.compiler.api.replacements.Fold;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordFactory;

final class AddressSpaceReferenceAccess extends ReferenceAccessImpl {

    /**
     * Constructed only while the image is built; at run time only the folded result is used.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    AddressSpaceReferenceAccess() {
        super();
    }

    @Override
    @Fold
    public UnsignedWord getAddressSpaceSize() {
        UnsignedWord addressSpace = super.getAddressSpaceSize();
        // Zero or a negative value leaves the base size unchanged. A positive value caps it, and
        // the smaller of the two is taken as unsigned words.
        if (EnterpriseCoreOptions.IsolateAndStringOptions.MaxReservedAddressSpaceSize.getValue() > 0) {
            addressSpace = UnsignedUtils.min(WordFactory.unsigned(EnterpriseCoreOptions.IsolateAndStringOptions.MaxReservedAddressSpaceSize.getValue()), addressSpace);
            if (EnterpriseCoreOptions.GraalOS.getValue()) {
                // On GraalOS, the preferred address space alignment is subtracted from the limit.
                assert addressSpace.aboveThan(HeapImpl.getHeap().getPreferredAddressSpaceAlignment());
                // For example, a cap of 64 GiB with a 1 GiB preferred alignment gives 63 GiB. The
                // assert requires the capped size to exceed the alignment, so the unsigned
                // subtraction cannot go below zero.
                addressSpace = addressSpace.subtract(HeapImpl.getHeap().getPreferredAddressSpaceAlignment());
            }
        }
        return addressSpace;
    }
}
