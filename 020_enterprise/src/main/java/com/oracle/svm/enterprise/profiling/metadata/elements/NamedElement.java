/*
 * An element with an integer id and a name that round-trips through JSON under the keys "id" and
 * "name". writeJson opens an object and delegates to writeFields, which subclasses extend to add
 * their own keys, and fromJson reads the same keys back. Equality needs the same runtime class, id
 * and name.
 */
package com.oracle.svm.enterprise.profiling.metadata.elements;

import com.oracle.svm.core.heap.UnknownObjectField;
import com.oracle.svm.core.heap.UnknownPrimitiveField;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.profiling.ProfilingJsonUtils;

import java.io.IOException;
import java.util.Objects;

import jdk.graal.compiler.util.json.JsonBuilder;

public class NamedElement implements Element {
    public static final String ID_KEY = "id";
    public static final String NAME_KEY = "name";

    @UnknownPrimitiveField
    protected int id;
    @UnknownObjectField
    protected String name;

    public NamedElement() {
        this(DEFAULT_VALUE, EMPTY_NAME);
    }

    /**
     * fromJson can be overridden, so a subclass's version runs here, before that subclass's own
     * constructor body.
     */
    public NamedElement(Object json) {
        fromJson(json);
    }

    public NamedElement(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void writeJson(JsonBuilder.ValueBuilder builder) throws IOException {
        try (JsonBuilder.ObjectBuilder out = builder.object()) {
            writeFields(out);
        }
    }

    /**
     * Subclasses call this first and then append their own keys into the same object.
     */
    protected void writeFields(JsonBuilder.ObjectBuilder builder) throws IOException {
        builder.
                append(ID_KEY, id).
                append(NAME_KEY, name);
    }

    public void fromJson(Object json) {
        // A null JSON value fails here rather than inside the key lookups below.
        VMError.guarantee(json != null, "JSON object is null!");
        this.id = ProfilingJsonUtils.getInt(json, ID_KEY);
        this.name = ProfilingJsonUtils.getString(json, NAME_KEY);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NamedElement element = (NamedElement) o;
        return id == element.id && name.equals(element.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
