/*
 * Describes one class by name for JNI registration; subclasses supply that name and may override
 * the field-name and method name/descriptor lists, which otherwise stay empty.
 */
package com.oracle.svm.hosted.jdk.jniRegistration;

import com.oracle.svm.core.jdk.JNIRegistrationUtil;

import java.util.Collections;
import java.util.List;

public abstract class BaseClassMemberRegistration extends JNIRegistrationUtil {
    public record MethodSignature(String name, String signature){};

    protected String[] EMPTY_ARRAY = new String[0];
    public abstract String getClassName();
    public String[] getFields(){
        return EMPTY_ARRAY;
    }

    public List<MethodSignature> getMethods() {
        return Collections.emptyList();
    }
}
