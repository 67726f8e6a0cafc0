// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;
import java.util.List;

import java.nio.file.Path;
public class ImageClassLoader {
    private final ClassLoader classLoader;

    public ImageClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
        this.classpath = List.of();
        this.modulepath = List.of();
    }

    /** The class of that name in the image's class path, or null. */
    public Class<?> findClassByName(String name) {
        try {
            return Class.forName(name, false, classLoader);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /** The class of that name in the image's class path; a user error when there is none. */
    public Class<?> findClassOrFail(String name) {
        Class<?> result = findClassByName(name);
        if (result == null) {
            throw com.oracle.svm.core.util.UserError.abort("Class %s not found", name);
        }
        return result;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public static boolean forPrimitive(String arg0) {
        return false;
    }
    private final List<Path> classpath;
    private final List<Path> modulepath;

    public ImageClassLoader(List<Path> classpath, List<Path> modulepath) {
        this.classpath = classpath;
        this.modulepath = modulepath;
        this.classLoader = Thread.currentThread().getContextClassLoader();
    }

    public List<Path> classpath() {
        return classpath;
    }

    public List<Path> modulepath() {
        return modulepath;
    }
}
