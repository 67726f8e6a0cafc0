/*
 * Automatically registered native-only feature that sets up enterprise build singletons.
 * afterRegistration installs EnterpriseHostedConfiguration, then registers the reference
 * compression encoding, an object layout for serial or Epsilon GC, and hybrid layout support, and
 * processes substitution checksums. beforeAnalysis marks CustomHub as used. createObjectLayout is
 * public and static, so other code can build the same layout.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.config.ObjectLayout;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.enterprise.core.CustomHub;
import com.oracle.svm.enterprise.core.SubstrateEnterpriseOptions;
import com.oracle.svm.enterprise.core.hybrid.StringInliningSupport;
import com.oracle.svm.enterprise.hosted.config.EnterpriseHybridLayoutSupport;
import com.oracle.svm.enterprise.hosted.substitute.EnterpriseSubstitutionAnnotationProcessor;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.HostedConfiguration;
import com.oracle.svm.hosted.config.HybridLayoutSupport;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

import jdk.graal.compiler.core.common.CompressEncoding;
import jdk.vm.ci.meta.JavaKind;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.impl.InternalPlatform;

@AutomaticallyRegisteredFeature
@Platforms(InternalPlatform.NATIVE_ONLY.class)
public class EnterpriseHostedFeature implements InternalFeature {
    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // Installs the enterprise configuration only if no configuration is already set, so an
        // earlier one is kept.
        HostedConfiguration.setInstanceIfEmpty(new EnterpriseHostedConfiguration());

        // Without spawned isolates the encoding is base 0, shift 0; with isolates the base is 1,
        // and compressed references plus UseCompressedReferenceShift raise the shift to 3, giving
        // (1, 3).
        int compressBase = 0;
        int compressShift = 0;
        if (SubstrateOptions.SpawnIsolates.getValue()) {
            compressBase = 1;
            if (SubstrateEnterpriseOptions.useCompressedReferences() && SubstrateEnterpriseOptions.UseCompressedReferenceShift.getValue()) {
                compressShift = 3;
            }
        }
        CompressEncoding compressEncoding = new CompressEncoding(compressBase, compressShift);
        ImageSingletons.add(CompressEncoding.class, compressEncoding);

        // Only serial and Epsilon GC get their ObjectLayout from this feature; other collectors
        // register none here.
        if (SubstrateOptions.useSerialGC() || SubstrateOptions.useEpsilonGC()) {
            ImageSingletons.add(ObjectLayout.class, createObjectLayout());
        }

        if (StringInliningSupport.useStringInlining()) {
            ImageSingletons.add(HybridLayoutSupport.class, new EnterpriseHybridLayoutSupport());
        } else {
            ImageSingletons.add(HybridLayoutSupport.class, new HybridLayoutSupport());
        }
        // The cast assumes the access object is the hosted implementation.
        EnterpriseSubstitutionAnnotationProcessor.processSubstitutionCheckSums((FeatureImpl.AfterRegistrationAccessImpl) access);
    }

    @Override
    public void beforeAnalysis(Feature.BeforeAnalysisAccess access) {
        access.registerAsUsed(CustomHub.class);
    }

    /**
     * Compressed references make reference fields Int-kind instead of Object.
     */
    public static ObjectLayout createObjectLayout() {
        JavaKind referenceKind = JavaKind.Object;
        if (SubstrateEnterpriseOptions.useCompressedReferences()) {
            referenceKind = JavaKind.Int;
        }
        // Boolean.FALSE.equals treats an unset or null option as permission, so identity hash is
        // OPTIONAL unless the option is explicitly false or canUseOptionalIdentityHashCodes
        // forbids it; otherwise it is TYPE_SPECIFIC.
        boolean useOptionalIdentityHashField = SubstrateEnterpriseOptions.canUseOptionalIdentityHashCodes() &&
                        !Boolean.FALSE.equals(SubstrateEnterpriseOptions.OptionalIdentityHashCodes.getValue());
        ObjectLayout.IdentityHashMode identityHashMode = useOptionalIdentityHashField ? ObjectLayout.IdentityHashMode.OPTIONAL : ObjectLayout.IdentityHashMode.TYPE_SPECIFIC;
        return HostedConfiguration.createObjectLayout(referenceKind, identityHashMode);
    }
}
