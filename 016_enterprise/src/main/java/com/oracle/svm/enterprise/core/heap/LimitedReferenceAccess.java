/*
 * Reference access whose address space size can be capped by a build option. The size comes from
 * the superclass; a positive MaxReservedAddressSpaceSize lowers it, and on GraalOS one preferred
 * alignment unit is then subtracted. Being a @Fold method, it is evaluated at build time.
 */
package com.oracle.svm.enterprise.core.heap;

import com.oracle.svm.core.genscavenge.HeapImpl;
import com.oracle.svm.core.heap.ReferenceAccessImpl;
import com.oracle.svm.core.util.UnsignedUtils;
import com.oracle.svm.enterprise.core.SubstrateEnterpriseOptions;

import jdk.graal.compiler.api.replacements.Fold;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordFactory;

final class LimitedReferenceAccess extends ReferenceAccessImpl {

    @Platforms(Platform.HOSTED_ONLY.class)
    LimitedReferenceAccess() {
    }

    @Override
    @Fold
    public UnsignedWord getAddressSpaceSize() {
        UnsignedWord addressSpaceSize = super.getAddressSpaceSize();
        // Zero or negative option values leave the superclass size untouched. For example, a 32
        // GiB base with the option at 8 GiB becomes 8 GiB, or 7 GiB on GraalOS with a 1 GiB
        // alignment.
        if (SubstrateEnterpriseOptions.ConcealedOptions.MaxReservedAddressSpaceSize.getValue() > 0) {
            addressSpaceSize = UnsignedUtils.min(WordFactory.unsigned(SubstrateEnterpriseOptions.ConcealedOptions.MaxReservedAddressSpaceSize.getValue()), addressSpaceSize);
            if (SubstrateEnterpriseOptions.GraalOS.getValue()) {
                /* On GraalOS, one preferred alignment unit of the limit is held back. */
                assert addressSpaceSize.aboveThan(HeapImpl.getHeap().getPreferredAddressSpaceAlignment());
                addressSpaceSize = addressSpaceSize.subtract(HeapImpl.getHeap().getPreferredAddressSpaceAlignment());
            }
        }
        return addressSpaceSize;
    }
}
