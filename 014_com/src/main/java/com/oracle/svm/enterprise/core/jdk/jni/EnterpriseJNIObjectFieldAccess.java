/*
 * Changes JNI object-field reads so that, while string inlining is active, a String receiver is
 * returned itself. Any other receiver, or any receiver when inlining is off, goes through the
 * inherited read.
 */
package com.oracle.svm.enterprise.core.jdk.jni;

import com.oracle.svm.core.jni.JNIObjectFieldAccess;
import com.oracle.svm.enterprise.core.hybrid.StringInliningSupport;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonLayeredInstallationKind;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

@SingletonTraits(access = BuiltinTraits.RuntimeAccessOnly.class, layeredCallbacks = BuiltinTraits.SingleLayer.class, layeredInstallationKind = SingletonLayeredInstallationKind.InitialLayerOnly.class)
public class EnterpriseJNIObjectFieldAccess extends JNIObjectFieldAccess {

    /**
     * Overridden so that, when String Inlining is enabled, a field read on a {@link String} returns
     * '{@code obj}' itself.
     */
    @Override
    protected Object getObjectField0(Object obj, long offset) {
        // The offset is ignored for Strings, so every offset gives the same String back.
        if (StringInliningSupport.useStringInlining() && obj instanceof final String s) {
            return s;
        } else {
            return super.getObjectField0(obj, offset);
        }

    }

}
