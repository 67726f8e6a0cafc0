/*
 * Does nothing on a class-path build. On a module-path build, it first propagates qualified
 * exports from the module of SubstrateOptions to the module of EnterpriseLayoutFeature. Then, for
 * every EnterpriseMarker implementation found by ServiceLoader, it requests export access between
 * that implementation's module and the module of ModuleSupport.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.hosted.NativeImageClassLoaderPostProcessing;
import com.oracle.svm.hosted.NativeImageClassLoaderSupport;
import com.oracle.svm.util.ModuleSupport;

import java.util.ServiceLoader;

public class ModuleExportPostProcessing implements NativeImageClassLoaderPostProcessing {

    @Override
    public void apply(NativeImageClassLoaderSupport loaderSupport) {
        if (ModuleSupport.modulePathBuild) {
            Module svmModule = SubstrateOptions.class.getModule();
            Module enterpriseModule = EnterpriseLayoutFeature.class.getModule();
            loaderSupport.propagateQualifiedExports(svmModule.getName(), enterpriseModule.getName());
            for (EnterpriseMarker em : ServiceLoader.load(EnterpriseMarker.class)) {
                ModuleSupport.accessModuleByClass(ModuleSupport.Access.EXPORT, em.getClass(), ModuleSupport.class);
            }
        }
    }
}
