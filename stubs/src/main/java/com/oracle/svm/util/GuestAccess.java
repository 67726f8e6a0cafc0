// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.util;

import java.lang.reflect.Executable;

import org.graalvm.nativeimage.ImageSingletons;

import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/** The builder's view of the classes of the image: their methods through a meta access. */
public class GuestAccess {
    private final MetaAccessProvider metaAccess;

    public GuestAccess(MetaAccessProvider metaAccess) {
        this.metaAccess = metaAccess;
    }

    public static GuestAccess get() {
        return ImageSingletons.lookup(GuestAccess.class);
    }

    public ResolvedJavaMethod lookupMethod(Executable method) {
        return metaAccess.lookupJavaMethod(method);
    }
}
