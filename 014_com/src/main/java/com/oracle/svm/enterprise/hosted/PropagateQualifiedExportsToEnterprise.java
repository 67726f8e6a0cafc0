/*
 * Runs as a class-loader post-processing step of the image build. It copies the qualified exports
 * of the module holding SubstrateOptions to the module holding EnterpriseHostedFeature. It then
 * requests EXPORT access to ModuleSupport for the class of each EnterpriseModule service that
 * ServiceLoader finds.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.hosted.NativeImageClassLoaderPostProcessing;
import com.oracle.svm.hosted.NativeImageClassLoaderSupport;
import com.oracle.svm.shared.util.ModuleSupport;

import java.util.ServiceLoader;

/**
 * Propagates the qualified exports at image build time from the
 * `SubstrateOptions.class.getModule()` to the `EnterpriseHostedFeature.class.getModule()`.
 */
public class PropagateQualifiedExportsToEnterprise implements NativeImageClassLoaderPostProcessing {

    @Override
    public void apply(NativeImageClassLoaderSupport support) {
        Module fromModule = SubstrateOptions.class.getModule();
        Module toModule = EnterpriseHostedFeature.class.getModule();
        // When both classes share one module there is nothing to propagate, and returning here
        // also skips the add-on loop below.
        if (fromModule.equals(toModule)) {
            return;
        }
        support.propagateQualifiedExports(fromModule.getName(), toModule.getName());

        /*
         * Allow enterprise add-on modules to access the ModuleSupport class.
         */
        for (EnterpriseModule enterpriseAddOnModule : ServiceLoader.load(EnterpriseModule.class)) {
            ModuleSupport.accessModuleByClass(ModuleSupport.Access.EXPORT, enterpriseAddOnModule.getClass(), ModuleSupport.class);
        }
    }
}
