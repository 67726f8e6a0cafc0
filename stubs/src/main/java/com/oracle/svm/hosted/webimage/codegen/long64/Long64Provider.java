// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.codegen.long64;

import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.webimage.longemulation.Long64;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.core.common.type.TypeReference;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaType;

/** The methods, fields and type of {@link Long64} as the image's compiler sees them. */
public class Long64Provider {
    private final MetaAccessProvider metaAccess;

    public Long64Provider(MetaAccessProvider metaAccess) {
        this.metaAccess = metaAccess;
    }

    public HostedMethod getMethod(String name, Class<?>[] parameterTypes) {
        try {
            return (HostedMethod) metaAccess.lookupJavaMethod(Long64.class.getDeclaredMethod(name, parameterTypes));
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Long64 has no method " + name, e);
        }
    }

    public ResolvedJavaField getField(String name) {
        try {
            return metaAccess.lookupJavaField(Long64.class.getDeclaredField(name));
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("Long64 has no field " + name, e);
        }
    }

    public ResolvedJavaType getLong64Type() {
        return metaAccess.lookupJavaType(Long64.class);
    }

    /** The stamp of a non-null Long64 object. */
    public Stamp getLong64Stamp() {
        return StampFactory.objectNonNull(TypeReference.createExactTrusted(getLong64Type()));
    }
}
