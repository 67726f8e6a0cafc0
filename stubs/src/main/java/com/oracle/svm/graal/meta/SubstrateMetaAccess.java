// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.graal.meta;

import org.graalvm.nativeimage.ImageSingletons;

import jdk.vm.ci.meta.MetaAccessProvider;

/** The meta access of the image's run-time compiler: its types are the image's types. */
public abstract class SubstrateMetaAccess implements MetaAccessProvider {

    public static SubstrateMetaAccess singleton() {
        return ImageSingletons.lookup(SubstrateMetaAccess.class);
    }

    @Override
    public abstract SubstrateType lookupJavaType(Class<?> clazz);
}
