/*
 * Class-loader post-processing that acts only in module-path builds. It propagates qualified
 * exports between the module of SubstrateOptions and the module of EnterpriseFeature. Then it
 * requests export access for the class of each HostedService found by ServiceLoader, relative to
 * the module of ModuleSupport.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.hosted.NativeImageClassLoaderPostProcessing;
import com.oracle.svm.hosted.NativeImageClassLoaderSupport;
import com.oracle.svm.shared.util.ModuleSupport;

import java.util.ServiceLoader;

public class ModuleExportPostProcessing implements NativeImageClassLoaderPostProcessing {
    @Override
    public void apply(NativeImageClassLoaderSupport cls) {
        if (ModuleSupport.modulePathBuild) {
            String targetModuleName = SubstrateOptions.class.getModule().getName();
            String sourceModuleName = EnterpriseFeature.class.getModule().getName();

            cls.propagateQualifiedExports(targetModuleName, sourceModuleName);

            // ServiceLoader instantiates each provider while it is being iterated, so every
            // HostedService provider must be loadable and constructible at this point.
            ServiceLoader<HostedService> services = ServiceLoader.load(HostedService.class);
            for (HostedService service : services) {
                ModuleSupport.accessModuleByClass(ModuleSupport.Access.EXPORT, service.getClass(), ModuleSupport.class);
            }
        }
    }
}
