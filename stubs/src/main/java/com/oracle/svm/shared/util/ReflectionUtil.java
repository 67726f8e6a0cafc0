// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.util;

import com.oracle.svm.core.JavaMainWrapper;
import com.oracle.svm.core.hub.DynamicHub;
import java.lang.module.ModuleDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Supplier;
import org.graalvm.nativeimage.c.type.CCharPointerPointer;

public class ReflectionUtil {

    public static Method lookupMethod(Class<VMError> arg0, String arg1, Class<String> arg2) {
        return lookupMethod((Class<?>) arg0, arg1, new Class<?>[]{arg2});
    }

    public static Class lookupClass(boolean arg0, String arg1) {
        return lookupClass(arg0, arg1, ReflectionUtil.class.getClassLoader());
    }

    /** The declared field of the class, also one that reflection hides (as Module's), made accessible; an error when there is none. */
    public static Field lookupField(Class<?> arg0, String arg1) {
        try {
            Method declaredFields = Class.class.getDeclaredMethod("getDeclaredFields0", boolean.class);
            declaredFields.setAccessible(true);
            for (Field field : (Field[]) declaredFields.invoke(arg0, false)) {
                if (field.getName().equals(arg1)) {
                    field.setAccessible(true);
                    return field;
                }
            }
            throw new NoSuchFieldException(arg1);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Failures give IllegalStateException in this stub, where the builder's ReflectionUtil
            // throws its ReflectionUtilError.
            throw new IllegalStateException("field " + arg0.getName() + "." + arg1 + " not accessible", e);
        }
    }

    /** The class of that name in the loader; when there is none, null if optional, else an error. */
    public static Class lookupClass(boolean arg0, String arg1, ClassLoader arg2) {
        try {
            return Class.forName(arg1, false, arg2);
        } catch (ClassNotFoundException e) {
            if (arg0) {
                return null;
            }
            throw new IllegalStateException("class " + arg1 + " not found", e);
        }
    }

    /** The class of that name; an error when there is none. */
    public static Class<?> lookupClass(String arg0) {
        try {
            return Class.forName(arg0, false, ReflectionUtil.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("class " + arg0 + " not found", e);
        }
    }

    public static Method lookupMethod(Class<JavaMainWrapper> arg0, String arg1, Class<Integer> arg2, Class<CCharPointerPointer> arg3) {
        return lookupMethod((Class<?>) arg0, arg1, new Class<?>[]{arg2, arg3});
    }

    public static Method lookupMethod(Class<Arrays> arg0, String arg1, Class<Object[]> arg2, Class<Integer> arg3, Class<Integer> arg4) {
        return lookupMethod((Class<?>) arg0, arg1, new Class<?>[]{arg2, arg3, arg4});
    }

    /** The declared method of the class, made accessible; an error when there is none. */
    public static Method lookupMethod(Class<?> declaringClass, String methodName, Class<?>... parameterTypes) {
        try {
            Method method = declaringClass.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("method " + declaringClass.getName() + "." + methodName + " not found", e);
        }
    }
}
