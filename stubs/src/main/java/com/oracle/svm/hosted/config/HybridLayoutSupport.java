// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.config;

import com.oracle.svm.hosted.meta.HostedField;
import com.oracle.svm.hosted.meta.HostedInstanceClass;
import com.oracle.svm.hosted.meta.HostedType;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

public class HybridLayoutSupport {

    public boolean isHybrid(ResolvedJavaType clazz) {
        return false;
    }

    public boolean isHybridField(HostedField field) {
        return false;
    }

    public boolean canHybridFieldsBeDuplicated(HostedType clazz) {
        return false;
    }

    public boolean canInstantiateAsInstance(HostedType clazz) {
        return false;
    }

    /** The array part and the field holding it of a hybrid class; only the builder's layout knows them. */
    public HybridInfo inspectHybrid(HostedInstanceClass hybridClass, MetaAccessProvider metaAccess) {
        throw new UnsupportedOperationException("hybrid layouts are computed by the builder");
    }
    /**
     * Null in this stub; the builder's looks up the image singleton.
     */
    public static HybridLayoutSupport singleton() { return null; }

    public static class HybridInfo {
        public HybridInfo() {
        }

        public HybridInfo(HostedType arg0, HostedField arg1) {
        }

    }
}
