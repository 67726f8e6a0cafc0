package com.oracle.svm.jnr.ffi;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.oracle.svm.jnr.MetaAccessUtil;

import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

/**
 * Maps each native function name of an ffi interface's proxy class to its slot in the function
 * pointer array that the proxy receives. ProxySubstitution numbers the proxy's fields by the same
 * rule, isNativeFunction.
 */
public final class MethodNameIndex {
    private final Class<?> type;
    private final List<String> methodNames;

    public MethodNameIndex(Class<?> type) {
        this.type = type;
        ResolvedJavaType resolvedType = MetaAccessUtil.metaAccess().lookupJavaType(type);

        // Native function names in sorted order; the index of a name is its function pointer slot.
        Set<String> methodNames = new TreeSet<>();
        // Overloads share a name, so they share one slot: declared foo, bar, foo gives the list
        // [bar, foo] and a count of 2.
        for (ResolvedJavaMethod method : resolvedType.getDeclaredMethods()) {
            if (!isNativeFunction(method)) {
                continue;
            }
            String methodName = method.getName();
            methodNames.add(method.getName());
            assert !methodName.endsWith("*") : "Uncanonical method name!";
        }
        this.methodNames = new ArrayList<>(methodNames);
    }

    /**
     * A declared method of the proxy class calls a native function unless it is static (the JDK's
     * proxyClassLookup), one of Object's methods or setFunctionPointers.
     */
    public static boolean isNativeFunction(ResolvedJavaMethod method) {
        return !method.isStatic() && !List.of("equals", "hashCode", "toString", NativeBindings.SET_FUNCTION_POINTERS_METHOD).contains(method.getName());
    }

    public Class<?> getType() {
        return type;
    }

    public List<String> getMethodNames() {
        return methodNames;
    }

    public int getMethodCount() {
        return methodNames.size();
    }
}
