// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.util.json;

import java.io.EOFException;
import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.graalvm.collections.EconomicMap;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.MalformedJsonException;

/**
 * Reads one JSON value: objects become {@link EconomicMap}s, arrays {@link List}s, whole numbers
 * {@link Integer}s (or {@link Long}s when they do not fit), other numbers {@link Double}s. The
 * tokens are read by gson's {@link JsonReader}.
 */
public final class JsonParser {
    private final CountingReader source;

    public JsonParser(Reader reader) {
        this.source = new CountingReader(reader);
    }

    public Object parse() throws IOException {
        JsonReader in = new JsonReader(source);
        try {
            return read(in);
        } catch (MalformedJsonException | EOFException | IllegalStateException | NumberFormatException e) {
            throw new JsonParserException(e.getMessage());
        }
    }

    /** Parses a document whose top value is an object. */
    @SuppressWarnings("unchecked")
    public static EconomicMap<String, Object> parseDict(Reader reader) throws IOException {
        Object value = new JsonParser(reader).parse();
        if (!(value instanceof EconomicMap)) {
            throw new JsonParserException("Expected a JSON object");
        }
        return (EconomicMap<String, Object>) value;
    }

    /** The number of characters read from the source so far. */
    public long getSourceLength() {
        return source.count;
    }

    private static Object read(JsonReader in) throws IOException {
        switch (in.peek()) {
            case BEGIN_OBJECT:
                EconomicMap<String, Object> object = EconomicMap.create();
                in.beginObject();
                while (in.hasNext()) {
                    String name = in.nextName();
                    object.put(name, read(in));
                }
                in.endObject();
                return object;
            case BEGIN_ARRAY:
                List<Object> array = new ArrayList<>();
                in.beginArray();
                while (in.hasNext()) {
                    array.add(read(in));
                }
                in.endArray();
                return array;
            case STRING:
                return in.nextString();
            case NUMBER:
                return number(in.nextString());
            case BOOLEAN:
                return in.nextBoolean();
            case NULL:
                in.nextNull();
                return null;
            default:
                throw new JsonParserException("Unexpected " + in.peek() + " at " + in.getPath());
        }
    }

    private static Object number(String text) {
        if (text.indexOf('.') >= 0 || text.indexOf('e') >= 0 || text.indexOf('E') >= 0) {
            return Double.parseDouble(text);
        }
        long value = Long.parseLong(text);
        if (value == (int) value) {
            return (int) value;
        }
        return value;
    }

    private static final class CountingReader extends FilterReader {
        private long count;

        CountingReader(Reader in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int c = super.read();
            if (c >= 0) {
                count++;
            }
            return c;
        }

        @Override
        public int read(char[] buffer, int offset, int length) throws IOException {
            int n = super.read(buffer, offset, length);
            if (n > 0) {
                count += n;
            }
            return n;
        }
    }

    /** Parses a document whose top value is an object with only the given keys. */
    @SuppressWarnings("unchecked")
    public EconomicMap<String, Object> parseAllowedKeys(List<String> allowedKeys) throws IOException {
        Object value = parse();
        if (!(value instanceof EconomicMap)) {
            throw new JsonParserException("Expected a JSON object");
        }
        EconomicMap<String, Object> map = (EconomicMap<String, Object>) value;
        for (String key : map.getKeys()) {
            if (!allowedKeys.contains(key)) {
                throw new JsonParserException("Unexpected key '" + key + "', expected one of " + allowedKeys);
            }
        }
        return map;
    }
}
