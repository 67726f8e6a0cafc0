// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.util.json;

import java.io.IOException;

/**
 * Builders that write JSON objects, arrays and values as they are appended; closing a builder
 * ends its object or array. The text is written by gson's
 * {@link com.google.gson.stream.JsonWriter}.
 */
public final class JsonBuilder {
    private JsonBuilder() {
    }

    static void writeValue(com.google.gson.stream.JsonWriter out, Object value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else if (value instanceof Number number) {
            out.value(number);
        } else if (value instanceof Boolean bool) {
            out.value(bool);
        } else if (value instanceof org.graalvm.collections.UnmodifiableEconomicMap<?, ?> map) {
            out.beginObject();
            var cursor = map.getEntries();
            while (cursor.advance()) {
                out.name(String.valueOf(cursor.getKey()));
                writeValue(out, cursor.getValue());
            }
            out.endObject();
        } else if (value instanceof java.util.Map<?, ?> map) {
            out.beginObject();
            for (var e : map.entrySet()) {
                out.name(String.valueOf(e.getKey()));
                writeValue(out, e.getValue());
            }
            out.endObject();
        } else if (value instanceof Iterable<?> iterable) {
            out.beginArray();
            for (Object element : iterable) {
                writeValue(out, element);
            }
            out.endArray();
        } else if (value.getClass().isArray()) {
            out.beginArray();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                writeValue(out, java.lang.reflect.Array.get(value, i));
            }
            out.endArray();
        } else {
            out.value(value.toString());
        }
    }

    /** Writes the members of an object. */
    public static final class ObjectBuilder implements AutoCloseable {
        private final com.google.gson.stream.JsonWriter out;

        ObjectBuilder(com.google.gson.stream.JsonWriter out) throws IOException {
            this.out = out;
            out.beginObject();
        }

        public ObjectBuilder append(String key, Object value) throws IOException {
            out.name(key);
            writeValue(out, value);
            return this;
        }

        /** Starts a member whose value the returned builder writes. */
        public ValueBuilder append(String key) throws IOException {
            out.name(key);
            return new ValueBuilder(out);
        }

        @Override
        public void close() throws IOException {
            out.endObject();
        }
    }

    /** Writes the elements of an array. */
    public static final class ArrayBuilder implements AutoCloseable {
        private final com.google.gson.stream.JsonWriter out;

        ArrayBuilder(com.google.gson.stream.JsonWriter out) throws IOException {
            this.out = out;
            out.beginArray();
        }

        public ArrayBuilder append(Object value) throws IOException {
            writeValue(out, value);
            return this;
        }

        /** Starts an element whose value the returned builder writes. */
        public ValueBuilder nextEntry() {
            return new ValueBuilder(out);
        }

        @Override
        public void close() throws IOException {
            out.endArray();
        }
    }

    /** Writes one value: an object or an array. */
    public static final class ValueBuilder {
        private final com.google.gson.stream.JsonWriter out;

        ValueBuilder(com.google.gson.stream.JsonWriter out) {
            this.out = out;
        }

        public void value(Object value) throws IOException {
            writeValue(out, value);
        }

        public ObjectBuilder object() throws IOException {
            return new ObjectBuilder(out);
        }

        public ArrayBuilder array() throws IOException {
            return new ArrayBuilder(out);
        }
    }
}
