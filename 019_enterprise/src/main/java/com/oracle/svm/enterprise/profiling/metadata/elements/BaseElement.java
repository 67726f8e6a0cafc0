/*
 * Holds an integer id and a name, either set from values or read from a JSON object through
 * JsonReader, and writes itself back as a small JSON object. Equality needs the exact same class
 * plus an equal id and name, which matches the hash.
 */
package com.oracle.svm.enterprise.profiling.metadata.elements;

import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.profiling.JsonReader;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Objects;

public class BaseElement implements NamedElement {

    protected int id;
    protected String name;

    public BaseElement() {
        // Starts from the interface defaults, id 0 and an empty name.
        this(DEFAULT_ID, DEFAULT_NAME);
    }

    public BaseElement(Object patchJsonObject) {
        // Calls the overridable load, so a subclass's load runs here before that subclass's own
        // constructor body.
        load(patchJsonObject);
    }

    public BaseElement(int id, String name) {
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

    public void writeJson(OutputStreamWriter writer) throws IOException {
        // Writes, for example, {"id":5,"name":"foo"}, with the name inserted as it is.
        writer.append("{\"id\":").append(Integer.toString(id)).append(",");
        writer.append("\"name\":\"").append(name).append("\"");
        writer.append("}");
    }

    public void load(Object jsonObject) {
        VMError.guarantee(jsonObject != null, "JSON object is null!");
        id = JsonReader.getInt(jsonObject, "id");
        name = JsonReader.getString(jsonObject, "name");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BaseElement that = (BaseElement) o;
        return id == that.id && name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
