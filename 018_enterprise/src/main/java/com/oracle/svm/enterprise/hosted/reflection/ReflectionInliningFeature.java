/*
 * Extends the reflection feature for String inlining. Before the base class inspects an accessible
 * field, it checks for reflective access to String's value field. For String constructors, it
 * builds a String-specific new-instance method. If the inlining option was set explicitly, such
 * access aborts the build with a user error. Otherwise String inlining is turned off and the build
 * continues.
 */
package com.oracle.svm.enterprise.hosted.reflection;

import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.core.DebugOptions;
import com.oracle.svm.enterprise.hosted.stringinlining.StringValueLookup;
import com.oracle.svm.reflect.hosted.ReflectionFeature;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.nativeimage.hosted.Feature;

/**
 * Reflection feature that rejects reflective access to String.value and creates String-specific
 * new-instance methods when String inlining is enabled.
 */
@AutomaticFeature
public class ReflectionInliningFeature extends ReflectionFeature {
    @Override
    public void beforeAnalysis(Feature.BeforeAnalysisAccess access) {
        super.beforeAnalysis(access);
    }

    @Override
    protected void inspectAccessibleField(Field field) {
        if (DebugOptions.useStringInlining()) {
            if (StringValueLookup.isStringClass(field.getDeclaringClass()) && field.getName().equals("value")) {
                // hasBeenSet separates an explicit user setting from the default, so only an
                // explicit request counts as a conflict.
                if (DebugOptions.InliningOptions.UseStringInlining.hasBeenSet()) {
                    throw UserError.abort("String inlining was enabled, but String.value was accessed through reflection. Remove the reflective access, or disable the String inlining " +
                            "optimization through the '%s' option", DebugOptions.InliningOptions.UseStringInlining.getName());
                } else {
                    DebugOptions.disableStringInlining();
                }
            }
        }
        // The base inspection runs in every case except the abort.
        super.inspectAccessibleField(field);
    }

    @Override
    protected ResolvedJavaMethod createReflectiveNewInstanceMethod(String getterMethod, ResolvedJavaMethod wrappedMethod, Constructor<?> constructor) {
        // After disableStringInlining has run, String constructors also fall through to the base
        // method.
        if (StringValueLookup.isStringClass(constructor.getDeclaringClass()) && DebugOptions.useStringInlining()) {
            return new StringReflectiveNewInstanceMethod(getterMethod, wrappedMethod, constructor);
        } else {
            return super.createReflectiveNewInstanceMethod(getterMethod, wrappedMethod, constructor);
        }
    }
}
