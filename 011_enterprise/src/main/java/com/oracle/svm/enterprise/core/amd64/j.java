/*
 * Adjusts the low tier of runtime-compilation suites on AMD64: it swaps the node-based address
 * lowering for a masking variant built on the Substrate AMD64 address lowering. When the low tier
 * has no FixReadsPhase, it also inserts a floating-read fencing phase directly after address
 * lowering. Hosted suites are left untouched.
 */
package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.amd64.SubstrateAMD64AddressLowering;

import java.util.ListIterator;

import jdk.graal.compiler.core.common.CompressEncoding;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.common.AddressLoweringByNodePhase;
import jdk.graal.compiler.phases.common.FixReadsPhase;
import jdk.graal.compiler.phases.tiers.LowTierContext;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.graal.compiler.phases.util.Providers;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@AutomaticallyRegisteredFeature
@Platforms(Platform.AMD64.class)
class j implements InternalFeature {
    @Override
    public void registerGraalPhases(Providers providers, Suites suites, boolean hosted) {
        // only runtime compilation gets the masking phases
        if (hosted) {
            return;
        }
        // The lowering uses the CompressEncoding registered as an image singleton.
        CompressEncoding compressEncoding = ImageSingletons.lookup(CompressEncoding.class);
        suites.getLowTier().replacePhase(AddressLoweringByNodePhase.class, new AMD64AddressLoweringAndMaskingByNodePhase(new SubstrateAMD64AddressLowering(compressEncoding)));
        /*
         * without a FixReadsPhase in the low tier, floating reads are fenced right after address
         * lowering
         */
        if (suites.getLowTier().findPhase(FixReadsPhase.class) == null) {
            ListIterator<BasePhase<? super LowTierContext>> position = suites.getLowTier().findPhase(AddressLoweringByNodePhase.class);
            // next() steps over the address lowering phase, so add inserts the fencing phase right
            // after it.
            position.next();
            position.add(new AMD64FloatingReadsFencingPhase());
        }
    }
}
