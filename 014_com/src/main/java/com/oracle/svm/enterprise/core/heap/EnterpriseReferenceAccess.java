/*
 * Supplies the maximum virtual address space reserved for the heap. The value is the parent's
 * limit, lowered to the MaxReservedAddressSpaceSize option when that option is positive. When the
 * GraalOS option is also set, it is reduced by one heap base alignment.
 */
package com.oracle.svm.enterprise.core.heap;

import com.oracle.svm.core.genscavenge.HeapImpl;
import com.oracle.svm.core.heap.ReferenceAccessImpl;
import com.oracle.svm.core.util.UnsignedUtils;
import com.oracle.svm.enterprise.core.SubstrateEnterpriseOptions;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonLayeredInstallationKind;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import jdk.graal.compiler.api.replacements.Fold;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.impl.Word;

/**
 * An enterprise extension of {@link ReferenceAccessImpl} that enables the user to artificially
 * reduce the amount of virtual address space reserved for the heap.
 */
@SingletonTraits(access = BuiltinTraits.AllAccess.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, //
                layeredInstallationKind = SingletonLayeredInstallationKind.Duplicable.class)
final class EnterpriseReferenceAccess extends ReferenceAccessImpl {

    /**
     * Build-time only; EnterpriseReferenceAccessFeature creates it and registers it as the
     * ReferenceAccess image singleton.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    EnterpriseReferenceAccess() {
    }

    /**
     * Folded to a constant where called, so both options are read when the image is compiled, not
     * at run time. Example: a 32 GiB parent limit with the option at 8 GiB yields 8 GiB, while an
     * option of 0 or below keeps 32 GiB.
     */
    @Override
    @Fold
    public UnsignedWord getMaxAddressSpaceSize() {
        UnsignedWord addressSpaceSize = super.getMaxAddressSpaceSize();
        final long value = SubstrateEnterpriseOptions.ConcealedOptions.MaxReservedAddressSpaceSize.getValue();
        if (value > 0) {
            addressSpaceSize = UnsignedUtils.min(Word.unsigned(value), addressSpaceSize);
            if (SubstrateEnterpriseOptions.GraalOS.getValue()) {
                // With GraalOS, one heap base alignment is carved off the capped size. The assert
                // requires the cap to exceed that alignment so the unsigned subtraction cannot
                // wrap around.
                assert addressSpaceSize.aboveThan(HeapImpl.getHeap().getHeapBaseAlignment());
                addressSpaceSize = addressSpaceSize.subtract(HeapImpl.getHeap().getHeapBaseAlignment());
            }
        }

        return addressSpaceSize;
    }
}
