// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.codegen.heap;

import java.util.HashMap;
import java.util.Map;

import com.oracle.svm.hosted.meta.HostedType;
import com.oracle.svm.webimage.object.ConstantIdentityMapping;
import com.oracle.svm.webimage.object.ConstantIdentityMapping.IdentityNode;

/** The constants of the generated code, among them the hubs of the types the heap names. */
public class ConstantMap {
    private final ConstantIdentityMapping identityMapping;
    private final Map<HostedType, IdentityNode> hubs = new HashMap<>();

    public ConstantMap(ConstantIdentityMapping identityMapping) {
        this.identityMapping = identityMapping;
    }

    /** The node of the type's hub, numbered the first time it is asked for. */
    public IdentityNode saveHubGetNode(HostedType type) {
        return hubs.computeIfAbsent(type, t -> identityMapping.reserve(null));
    }
}
