// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.library;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Gives the library instances of one library class: the export of a receiver's class, cached or
 * uncached, and instances that pick the export for each receiver they are called with. Each
 * library class makes its factory when it is initialized; exports register with
 * {@link LibraryExport#register}, and are loaded from the class named after the receiver's class
 * with the suffix Gen, in its package.
 */
public abstract class LibraryFactory<T extends Library> {

    private static final Map<Class<?>, LibraryFactory<?>> FACTORIES = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Boolean> LOADED = new ConcurrentHashMap<>();

    private final Class<T> libraryClass;
    private final List<String> messages;
    private final Map<Class<?>, LibraryExport<T>> exports = new ConcurrentHashMap<>();
    private final Map<Class<?>, T> uncached = new ConcurrentHashMap<>();
    private final Class<?>[] defaultExports;
    private volatile T uncachedDispatch;

    /** The default exports are the classes whose exports serve receivers of other types. */
    protected LibraryFactory(Class<T> libraryClass, Class<?>... defaultExports) {
        this.libraryClass = libraryClass;
        this.defaultExports = defaultExports;
        TreeSet<String> names = new TreeSet<>();
        for (java.lang.reflect.Method m : libraryClass.getDeclaredMethods()) {
            if (java.lang.reflect.Modifier.isPublic(m.getModifiers()) && !java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
                names.add(m.getName());
            }
        }
        this.messages = new ArrayList<>(names);
        FACTORIES.putIfAbsent(libraryClass, this);
    }

    /** A library that looks up the export of each receiver it gets. */
    protected abstract T createDispatchImpl(int limit);

    /** The library for a receiver that no export serves: the library's own message bodies. */
    protected abstract T createDefault(Object receiver);

    /** Wraps an export that answers the messages it exports and forwards the others. */
    protected T createDelegate(T delegateExport, Predicate<String> exported) {
        throw new UnsupportedOperationException(libraryClass.getName() + " has no delegating exports.");
    }

    @SuppressWarnings("unchecked")
    public static <T extends Library> LibraryFactory<T> resolve(Class<T> libraryClass) {
        LibraryFactory<?> factory = FACTORIES.get(libraryClass);
        if (factory == null) {
            try {
                Class.forName(libraryClass.getName(), true, libraryClass.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            factory = FACTORIES.get(libraryClass);
            if (factory == null) {
                throw new IllegalArgumentException(libraryClass.getName() + " makes no library factory.");
            }
        }
        return (LibraryFactory<T>) factory;
    }

    int messageIndex(String message) {
        int index = messages.indexOf(message);
        if (index < 0) {
            throw new IllegalArgumentException(libraryClass.getName() + " has no message " + message);
        }
        return index;
    }

    @SuppressWarnings("unchecked")
    void addExport(LibraryExport<?> export) {
        exports.putIfAbsent(export.receiverClass, (LibraryExport<T>) export);
    }

    private LibraryExport<T> lookup(Object receiver) {
        if (receiver == null) {
            throw new NullPointerException("A library receiver must not be null.");
        }
        for (Class<?> c : defaultExports) {
            loadGen(c);
        }
        for (Class<?> c = receiver.getClass(); c != null; c = c.getSuperclass()) {
            loadGen(c);
            LibraryExport<T> export = exports.get(c);
            if (export != null) {
                return export;
            }
        }
        return null;
    }

    private static void loadGen(Class<?> c) {
        if (c.getClassLoader() == null || c.isArray() || LOADED.putIfAbsent(c, Boolean.TRUE) != null) {
            return;
        }
        try {
            Class.forName(c.getPackageName() + "." + c.getSimpleName() + "Gen", true, c.getClassLoader());
        } catch (ClassNotFoundException e) {
            // The class exports no library.
        }
    }

    /** A new library instance for the receiver, to be adopted by the node that keeps it. */
    public final T create(Object receiver) {
        LibraryExport<T> export = lookup(receiver);
        return export != null ? export.createCached(receiver) : createDefault(receiver);
    }

    /** A library instance for the receiver's class that needs no parent. */
    public final T getUncached(Object receiver) {
        LibraryExport<T> export = lookup(receiver);
        if (export == null) {
            return createDefault(receiver);
        }
        return uncached.computeIfAbsent(receiver.getClass(), k -> export.createUncached(receiver));
    }

    /** A library that serves every receiver, looking up each one's export. */
    public final T getUncached() {
        T result = uncachedDispatch;
        if (result == null) {
            uncachedDispatch = result = createDispatchImpl(0);
        }
        return result;
    }

    public final T createDispatched(int limit) {
        return createDispatchImpl(limit);
    }
}
