/*
 * Extends the AMD64 CPU feature setup so that, once the runtime CPU features are enabled, the
 * vector architecture held by the runtime compiler's lowering provider is rebuilt for the runtime
 * target. The rebuilt architecture is swapped into the existing vector architecture object. The
 * lowerer and anything else already holding that object therefore see the change without being
 * recreated.
 */
package com.oracle.svm.enterprise.graal.amd64;

import com.oracle.graal.compiler.enterprise.EnterpriseLoweringHolder;
import com.oracle.graal.vector.architecture.amd64.VectorAMD64Architecture;
import com.oracle.svm.core.amd64.AMD64CPUFeatureAccess;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.heap.ReferenceAccess;
import com.oracle.svm.graal.TruffleRuntimeCompilationSupport;

import java.util.EnumSet;

import jdk.graal.compiler.nodes.spi.LoweringProvider;
import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.code.Architecture;

class EnterpriseAMD64CPUFeatureAccess extends AMD64CPUFeatureAccess {

    @SuppressWarnings({"unchecked", "rawtypes"})
    EnterpriseAMD64CPUFeatureAccess(EnumSet<?> buildtimeCPUFeatures, int[] buildtimeCPUIDInfo, byte[] buildtimeCPUFeaturesNames, byte[] buildtimeCPUFeaturesReason) {
        // The wildcard EnumSet is cast to a raw type so it can be passed to the superclass
        // constructor, which expects a specific enum element type.
        super((EnumSet) buildtimeCPUFeatures, buildtimeCPUIDInfo, buildtimeCPUFeaturesNames, buildtimeCPUFeaturesReason);
    }

    @Override
    public void enableFeatures(Architecture runtimeTarget) {
        super.enableFeatures(runtimeTarget);

        // When the CPU features cannot be updated, only the base enabling runs and the vector
        // architecture stays as it was built.
        if (!canUpdateCPUFeatures()) {
            return;
        }
        /* Rebuild the vector architecture of the runtime lowerer for the runtime CPU features. */
        RuntimeConfiguration runtimeConfig = TruffleRuntimeCompilationSupport.getRuntimeConfig();
        LoweringProvider lowerer = runtimeConfig.getProviders().getLowerer();
        VectorAMD64Architecture vectorArch = (VectorAMD64Architecture) ((EnterpriseLoweringHolder) lowerer).getVectorArchitecture();
        VectorAMD64Architecture updated = new VectorAMD64Architecture((AMD64) runtimeTarget, true,
                        ConfigurationValues.getObjectLayout().getReferenceSize(), ReferenceAccess.singleton().haveCompressedReferences(),
                        vectorArch.getCpuFeatures());
        vectorArch.replaceArchitecture(updated);
    }
}
