/*
 * Sets up an image build at registration time. It installs the enterprise hosted configuration,
 * picks the compressed-reference encoding, and registers object-layout and hybrid-layout
 * singletons that later stages look up through ImageSingletons. It also keeps the runtime
 * registration class reachable for analysis, and it provides the factory for the enterprise object
 * layout.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.config.ObjectLayout;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.enterprise.core.EnterpriseCoreOptions;
import com.oracle.svm.enterprise.core.EnterpriseRuntimeRegistration;
import com.oracle.svm.enterprise.core.hybrid.HybridSingleton;
import com.oracle.svm.enterprise.hosted.config.StringHybridLayoutSupport;
import com.oracle.svm.enterprise.hosted.substitute.BasedOnJdkSubstitutionProcessor;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.HostedConfiguration;
import com.oracle.svm.hosted.config.HybridLayoutSupport;

import jdk.graal.compiler.core.common.CompressEncoding;
import jdk.vm.ci.meta.JavaKind;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.impl.InternalPlatform;

@AutomaticallyRegisteredFeature
@Platforms(InternalPlatform.NATIVE_ONLY.class)
public class EnterpriseFeature implements InternalFeature {

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        HostedConfiguration.setInstanceIfEmpty(new EnterpriseHostedConfiguration());

        int compressShift = 0;
        int encodingBase = 0;
        // The encoding base is 1 only with spawned isolates, and the shift is 3 only when
        // isolates, compressed references and the shift option are all on. For example, without
        // spawned isolates the encoding is (0, 0) even if references are compressed.
        if (SubstrateOptions.SpawnIsolates.getValue()) {
            encodingBase = 1;
            if (EnterpriseCoreOptions.useCompressedReferences() && EnterpriseCoreOptions.UseCompressedReferenceShift.getValue()) {
                compressShift = 3;
            }
        }
        CompressEncoding compressEncoding = new CompressEncoding(encodingBase, compressShift);
        ImageSingletons.add(CompressEncoding.class, compressEncoding);

        // The enterprise object layout is added only for the serial and Epsilon collectors; with
        // any other collector no ObjectLayout singleton is added here.
        if (SubstrateOptions.useSerialGC() || SubstrateOptions.useEpsilonGC()) {
            ImageSingletons.add(ObjectLayout.class, createEnterpriseObjectLayout());
        }

        // Exactly one HybridLayoutSupport is registered: the string-specific variant when string
        // inlining is on, otherwise the plain one.
        if (HybridSingleton.useStringInlining()) {
            ImageSingletons.add(HybridLayoutSupport.class, new StringHybridLayoutSupport());
        } else {
            ImageSingletons.add(HybridLayoutSupport.class, new HybridLayoutSupport());
        }

        BasedOnJdkSubstitutionProcessor.processAfterRegistration((FeatureImpl.AfterRegistrationAccessImpl) access);
    }

    public void beforeAnalysis(Feature.BeforeAnalysisAccess access) {
        // Marks the runtime registration class as used so that the points-to analysis includes it.
        access.registerAsUsed(EnterpriseRuntimeRegistration.class);
    }

    public static ObjectLayout createEnterpriseObjectLayout() {
        JavaKind referencePrimitiveKind = JavaKind.Object;
        // With compressed references a reference is stored as an Int-kind value; otherwise it
        // stays an Object-kind word.
        if (EnterpriseCoreOptions.useCompressedReferences()) {
            referencePrimitiveKind = JavaKind.Int;
        }
        // Identity hash codes become OPTIONAL when the compressed reference shift is enabled and
        // the option is not explicitly false. An unset (null) option counts as on, so only an
        // explicit false, or a disabled shift, gives TYPE_SPECIFIC.
        boolean maybeTiered = EnterpriseCoreOptions.isCompressedReferenceShiftEnabled() && !Boolean.FALSE.equals(EnterpriseCoreOptions.OptionalIdentityHashCodes.getValue());
        ObjectLayout.IdentityHashMode identityHashMode = maybeTiered ? ObjectLayout.IdentityHashMode.OPTIONAL : ObjectLayout.IdentityHashMode.TYPE_SPECIFIC;

        return HostedConfiguration.createObjectLayout(referencePrimitiveKind, identityHashMode);
    }
}
