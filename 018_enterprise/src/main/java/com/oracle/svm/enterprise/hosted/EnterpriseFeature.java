/*
 * Registers, during the image build, the hosted configuration, the reference compression encoding
 * and, for the serial collector, the object layout as image singletons that later build stages
 * look up. afterRegistration installs these, beforeAnalysis marks the core support class as used,
 * and afterAnalysis picks the hybrid layout support.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.core.config.ObjectLayout;
import com.oracle.svm.enterprise.core.DebugOptions;
import com.oracle.svm.enterprise.core.EnterpriseCoreSupport;
import com.oracle.svm.enterprise.hosted.layout.HybridLayout2;
import com.oracle.svm.hosted.HostedConfiguration;
import com.oracle.svm.hosted.config.HybridLayoutSupport;
import com.oracle.svm.util.ModuleSupport;

import java.util.Arrays;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.core.common.CompressEncoding;
import jdk.graal.compiler.serviceprovider.JavaVersionUtil;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticFeature
public class EnterpriseFeature implements Feature {
    public void afterRegistration(AfterRegistrationAccess access) {
        // On Java 9 and later the JVMCI meta, code and AMD64 packages are exported and opened from
        // their module to this class so it can use them.
        if (JavaVersionUtil.JAVA_SPEC >= 9) {
            for (String p : Arrays.asList("jdk.vm.ci.meta", "jdk.vm.ci.code", "jdk.vm.ci.amd64")) {
                ModuleSupport.exportAndOpenPackageToClass("jdk.internal.vm.ci", p, false, getClass());
            }
        }
        ImageSingletons.add(HostedConfiguration.class, new EnterpriseHostedConfiguration());
        // The encoding starts at base 0 and shift 0. Spawning isolates sets base 1, and shift 3 is
        // added only when compressed references and the shift option are both on. For example,
        // isolates with both flags give CompressEncoding(1, 3).
        int shift = 0;
        int base = 0;
        if (SubstrateOptions.SpawnIsolates.getValue()) {
            base = 1;
            if (DebugOptions.useCompressedReferences() && DebugOptions.UseCompressedReferenceShift.getValue()) {
                shift = 3;
            }
        }
        CompressEncoding encoding = new CompressEncoding(base, shift);
        ImageSingletons.add(CompressEncoding.class, encoding);

        // Without the serial collector this feature adds no object layout.
        if (SubstrateOptions.UseSerialGC.getValue()) {
            ImageSingletons.add(ObjectLayout.class, selectObjectLayout());
        }
    }

    public void beforeAnalysis(BeforeAnalysisAccess access) {
        access.registerAsUsed(EnterpriseCoreSupport.class);
    }

    public void afterAnalysis(AfterAnalysisAccess access) {
        if (DebugOptions.useStringInlining()) {
            ImageSingletons.add(HybridLayoutSupport.class, new HybridLayout2());
        } else {
            ImageSingletons.add(HybridLayoutSupport.class, new HybridLayoutSupport());
        }
    }

    /**
     * References use JavaKind.Int slots when compressed references are on and JavaKind.Object
     * slots otherwise.
     */
    public static ObjectLayout selectObjectLayout() {
        JavaKind referenceKind = JavaKind.Object;
        if (DebugOptions.useCompressedReferences()) {
            referenceKind = JavaKind.Int;
        }
        return HostedConfiguration.createObjectLayout(referenceKind);
    }
}
