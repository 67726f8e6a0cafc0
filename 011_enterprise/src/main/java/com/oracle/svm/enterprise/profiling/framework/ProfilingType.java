/*
 * A record that pairs a type's id with its class name, built from a HostedType's type id and class
 * name or as a placeholder with id -1 and an empty name.
 */
package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.svm.hosted.meta.HostedType;

import java.util.Objects;
import java.util.function.Consumer;

public record ProfilingType(int id, String name) {

    /**
     * Passes the record class to the given consumer and nothing else.
     */
    public static void registerTypes(Consumer<Class<?>> register) {
        register.accept(ProfilingType.class);
    }

    public ProfilingType(HostedType type) {
        this(type.getTypeID(), type.toClassName());
    }

    public ProfilingType() {
        this(-1, "");
    }

    /**
     * equals and hashCode both use exactly id and name, so they stay consistent with each other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final ProfilingType type = (ProfilingType) o;
        return id == type.id && Objects.equals(name, type.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
