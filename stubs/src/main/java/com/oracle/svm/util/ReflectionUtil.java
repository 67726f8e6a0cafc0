// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Looks up classes, fields and methods by name and makes them accessible. */
public class ReflectionUtil {
    /** Thrown when a required class or member is not found. */
    public static final class ReflectionUtilError extends Error {
        private static final long serialVersionUID = 1L;

        ReflectionUtilError(Throwable cause) {
            super(cause);
        }
    }

    public static Field lookupField(Class<?> declaringClass, String fieldName) {
        return lookupField(false, declaringClass, fieldName);
    }

    public static Field lookupField(boolean optional, Class<?> declaringClass, String fieldName) {
        try {
            Field field = declaringClass.getDeclaredField(fieldName);
            // Unlike the builder's version, this stub opens no module first, so a class in a
            // package its named module does not open fails here, giving null or
            // ReflectionUtilError.
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException e) {
            if (optional) {
                return null;
            }
            throw new ReflectionUtilError(e);
        }
    }

    public static Method lookupMethod(Class<?> declaringClass, String methodName, Class<?>... parameterTypes) {
        return lookupMethod(false, declaringClass, methodName, parameterTypes);
    }

    public static Method lookupMethod(boolean optional, Class<?> declaringClass, String methodName, Class<?>... parameterTypes) {
        try {
            Method method = declaringClass.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException | RuntimeException e) {
            if (optional) {
                return null;
            }
            throw new ReflectionUtilError(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T readStaticField(Class<?> declaringClass, String fieldName) {
        try {
            return (T) lookupField(declaringClass, fieldName).get(null);
        } catch (IllegalAccessException e) {
            throw new ReflectionUtilError(e);
        }
    }
}
