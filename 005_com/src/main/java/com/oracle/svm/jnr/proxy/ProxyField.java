/*
 * Describes one function pointer field of a substituted proxy type. The field exists only in the
 * built image, keeps the name and type its creator gives it, and always reports itself as
 * volatile.
 */
package com.oracle.svm.jnr.proxy;

import com.oracle.svm.core.util.VMError;
import com.oracle.svm.hosted.annotation.CustomSubstitutionField;

import java.lang.reflect.Modifier;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaType;

public class ProxyField extends CustomSubstitutionField {

    private final String name;
    private final JavaType type;

    public ProxyField(ProxyType declaringType, String name, JavaType type) {
        super(declaringType);
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public JavaType getType() {
        return type;
    }

    @Override
    public int getModifiers() {
        // The volatile bit is OR-ed onto whatever modifiers the base class reports, so every
        // access to the pointer follows volatile memory ordering.
        return super.getModifiers() | Modifier.VOLATILE;
    }

    public JavaConstant readValue(JavaConstant receiver) {
        // No proxy instance exists at build time, so there is never a value to read; reaching this
        // is an error.
        throw VMError.shouldNotReachHere("No hosted instances allowed");
    }

    public boolean allowConstantFolding() {
        throw VMError.shouldNotReachHere("No hosted instances allowed");
    }

    public boolean injectFinalForRuntimeCompilation() {
        return false;
    }

    @Override
    public String toString() {
        // %h prints the holder's simple name and %n the field name, for example
        // ProxyField<LibCProxy.fp_0>.
        return "ProxyField<" + format("%h.%n") + ">";
    }
}
