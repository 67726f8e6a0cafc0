// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;
import java.util.List;

import java.nio.file.Path;
public class ImageClassLoader {
    private final ClassLoader classLoader;

    public ImageClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
        // The module path is always empty in this stub.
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

    /** The primitive class of that name ("int", "void", ...), or null. */
    public static Class<?> forPrimitive(String arg0) {
        for (Class<?> c : new Class<?>[]{boolean.class, byte.class, char.class, short.class, int.class, long.class, float.class, double.class, void.class}) {
            if (c.getName().equals(arg0)) {
                return c;
            }
        }
        return null;
    }
    private final List<Path> classpath;
    private final List<Path> modulepath;

    public ImageClassLoader(ClassLoader classLoader, List<Path> classpath) {
        this.classLoader = classLoader;
        this.classpath = classpath;
        this.modulepath = List.of();
    }

    /** The methods, declared in the classes of the class path, that carry the annotation. */
    public List<java.lang.reflect.Method> findAnnotatedMethods(Class<? extends java.lang.annotation.Annotation> annotation) {
        List<java.lang.reflect.Method> found = new java.util.ArrayList<>();
        for (Path entry : classpath) {
            List<String> names = new java.util.ArrayList<>();
            try {
                if (java.nio.file.Files.isDirectory(entry)) {
                    try (java.util.stream.Stream<Path> files = java.nio.file.Files.walk(entry)) {
                        files.map(f -> entry.relativize(f).toString().replace(java.io.File.separatorChar, '/')).forEach(names::add);
                    }
                } else if (java.nio.file.Files.isRegularFile(entry)) {
                    try (java.util.jar.JarFile jar = new java.util.jar.JarFile(entry.toFile())) {
                        jar.stream().map(java.util.jar.JarEntry::getName).forEach(names::add);
                    }
                }
            } catch (java.io.IOException e) {
                continue;
            }
            for (String name : names) {
                if (name.endsWith(".class") && !name.contains("-")) {
                    Class<?> c = findClassByName(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
                    try {
                        for (java.lang.reflect.Method m : c == null ? new java.lang.reflect.Method[0] : c.getDeclaredMethods()) {
                            if (m.isAnnotationPresent(annotation)) {
                                found.add(m);
                            }
                        }
                    } catch (LinkageError e) {
                        // a class whose methods name missing classes has none to offer
                    }
                }
            }
        }
        return found;
    }

    /** The classes of the class path that carry the annotation; a new list the caller may change. */
    public List<Class<?>> findAnnotatedClasses(Class<? extends java.lang.annotation.Annotation> annotation, boolean includeHostedOnly) {
        List<Class<?>> found = new java.util.ArrayList<>();
        for (Path entry : classpath) {
            // Only folders are scanned here, so classes in jars are never found, and
            // includeHostedOnly is ignored.
            try (java.util.stream.Stream<Path> files = java.nio.file.Files.isDirectory(entry) ? java.nio.file.Files.walk(entry) : java.util.stream.Stream.empty()) {
                files.map(f -> entry.relativize(f).toString().replace(java.io.File.separatorChar, '/')).filter(n -> n.endsWith(".class") && !n.contains("-")).forEach(n -> {
                    Class<?> c = findClassByName(n.substring(0, n.length() - ".class".length()).replace('/', '.'));
                    try {
                        if (c != null && c.isAnnotationPresent(annotation)) {
                            found.add(c);
                        }
                    } catch (LinkageError e) {
                        // a class whose annotations name missing classes carries none
                    }
                });
            } catch (java.io.IOException e) {
                // an entry that cannot be read has no classes to offer
            }
        }
        return found;
    }

    public List<Path> classpath() {
        return classpath;
    }

    public List<Path> modulepath() {
        return modulepath;
    }

    public final NativeImageClassLoaderSupport classLoaderSupport = new NativeImageClassLoaderSupport();
}
