/*
 * Sets up layout-related singletons for native builds at registration time: the hosted
 * configuration, the compressed-reference encoding, the object layout for serial or epsilon GC,
 * and hybrid layout support. It then registers substitutions. Before analysis it marks
 * EnterpriseCoreSupport as used.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.config.ObjectLayout;
import com.oracle.svm.core.config.ObjectLayout.IdentityHashMode;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.enterprise.core.AuxiliaryImageOptions;
import com.oracle.svm.enterprise.core.EnterpriseCoreSupport;
import com.oracle.svm.enterprise.core.hybrid.HybridSupport;
import com.oracle.svm.enterprise.hosted.config.StringInliningHybridLayoutSupport;
import com.oracle.svm.enterprise.hosted.substitute.SubstitutionRegistration;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.HostedConfiguration;
import com.oracle.svm.hosted.config.HybridLayoutSupport;

import jdk.graal.compiler.core.common.CompressEncoding;
import jdk.vm.ci.meta.JavaKind;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.impl.InternalPlatform;

@AutomaticallyRegisteredFeature
@Platforms(InternalPlatform.NATIVE_ONLY.class)
public class i implements InternalFeature {

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        // Installed only if no hosted configuration was set earlier.
        HostedConfiguration.setInstanceIfEmpty(new EnterpriseHostedConfiguration());
        // Without isolates the encoding is base 0, shift 0. With isolates the base becomes 1, and
        // the shift becomes 3 only if compressed references and the shift option are both on.
        // Example: isolates, compressed references and the shift option give (1, 3); isolates
        // alone give (1, 0).
        int base = 0;
        int shift = 0;
        if (SubstrateOptions.SpawnIsolates.getValue()) {
            base = 1;
            if (AuxiliaryImageOptions.useCompressedReferences() && AuxiliaryImageOptions.UseCompressedReferenceShift.getValue()) {
                shift = 3;
            }
        }
        CompressEncoding compressEncoding = new CompressEncoding(base, shift);
        ImageSingletons.add(CompressEncoding.class, compressEncoding);

        // Other garbage collectors get no ObjectLayout from this feature.
        if (SubstrateOptions.useSerialGC() || SubstrateOptions.useEpsilonGC()) {
            ImageSingletons.add(ObjectLayout.class, createDefaultObjectLayout());
        }

        // The string-inlining variant is chosen under the same condition that adds
        // StringInliningPhase to the hosted inliners.
        if (HybridSupport.useStringInlining()) {
            ImageSingletons.add(HybridLayoutSupport.class, new StringInliningHybridLayoutSupport());
        } else {
            ImageSingletons.add(HybridLayoutSupport.class, new HybridLayoutSupport());
        }

        SubstitutionRegistration.register((FeatureImpl.AfterRegistrationAccessImpl) access);
    }

    @Override
    public void beforeAnalysis(BeforeAnalysisAccess access) {
        access.registerAsUsed(EnterpriseCoreSupport.class);
    }

    public static ObjectLayout createDefaultObjectLayout() {
        // With compressed references, references are laid out as Int kind instead of Object.
        JavaKind referenceKind = JavaKind.Object;
        if (AuxiliaryImageOptions.useCompressedReferences()) {
            referenceKind = JavaKind.Int;
        }
        IdentityHashMode identityHashMode = IdentityHashMode.TYPE_SPECIFIC;
        // Optional identity hash codes need platform support and an option that is not explicitly
        // false, so an unset (null) option counts as enabled; otherwise the mode stays
        // TYPE_SPECIFIC.
        if (AuxiliaryImageOptions.supportsOptionalIdentityHashCodes() && !Boolean.FALSE.equals(AuxiliaryImageOptions.OptionalIdentityHashCodes.getValue())) {
            identityHashMode = IdentityHashMode.OPTIONAL;
        }
        return HostedConfiguration.createObjectLayout(referenceKind, identityHashMode);
    }

}
