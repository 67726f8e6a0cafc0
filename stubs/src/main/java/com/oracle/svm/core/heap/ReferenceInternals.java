// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

public class ReferenceInternals {

    public static long getReferentFieldOffset() {
        throw new UnsupportedOperationException("field offsets exist only in a built image");
    }

    /** The offset of the field that links a reference object to the next one the collector discovered. */
    public static long getNextDiscoveredFieldOffset() {
        throw new UnsupportedOperationException("field offsets exist only in a built image");
    }

    /**
     * Null in this stub; the image's gives the reference's referent.
     */
    public static Object getReferent(Object arg0) {
        return null;
    }

    /** The field of Reference that holds the referent. */
    public static jdk.vm.ci.meta.ResolvedJavaField getReferentField(jdk.vm.ci.meta.MetaAccessProvider metaAccess) {
        for (jdk.vm.ci.meta.ResolvedJavaField field : metaAccess.lookupJavaType(java.lang.ref.Reference.class).getInstanceFields(false)) {
            if (field.getName().equals("referent")) {
                return field;
            }
        }
        throw new IllegalStateException("Reference has no referent field");
    }
}
