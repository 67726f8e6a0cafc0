// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.snippets;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.graalvm.word.LocationIdentity;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/** The foreign calls of the image's run-time support. */
public class SnippetRuntime {
    /** A foreign call whose target is a static method of a class, found by its name. */
    public static class SubstrateForeignCallDescriptor extends ForeignCallDescriptor {
        private final Class<?> declaringClass;
        private final LocationIdentity[] killedLocations;

        SubstrateForeignCallDescriptor(Class<?> declaringClass, String methodName, CallSideEffect sideEffect, LocationIdentity[] killedLocations) {
            super(methodName, sideEffect);
            this.declaringClass = declaringClass;
            this.killedLocations = killedLocations;
        }

        public Class<?> getDeclaringClass() {
            return declaringClass;
        }

        /** The target method: the one method of the declaring class with the call's name. */
        public ResolvedJavaMethod findMethod(MetaAccessProvider metaAccess) {
            Method[] found = Arrays.stream(declaringClass.getDeclaredMethods()).filter(m -> m.getName().equals(getName())).toArray(Method[]::new);
            if (found.length != 1) {
                throw new IllegalStateException("Expected one method named " + getName() + " in " + declaringClass.getName() + ", found " + found.length);
            }
            return metaAccess.lookupJavaMethod(found[0]);
        }
    }

    /** The older form: a reexecutable call has no side effect. */
    public static SubstrateForeignCallDescriptor findForeignCall(Class<?> declaringClass, String methodName, boolean isReexecutable, LocationIdentity... killedLocations) {
        return findForeignCall(declaringClass, methodName, isReexecutable ? ForeignCallDescriptor.CallSideEffect.NO_SIDE_EFFECT : ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, killedLocations);
    }

    public static SubstrateForeignCallDescriptor findForeignCall(Class<?> declaringClass, String methodName, ForeignCallDescriptor.CallSideEffect sideEffect, LocationIdentity... killedLocations) {
        return new SubstrateForeignCallDescriptor(declaringClass, methodName, sideEffect, killedLocations);
    }
}
