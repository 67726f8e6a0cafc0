// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.util.json;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;

/** A {@link JsonWriter} whose piecewise methods put each entry on a line of its own, indented. */
public class JsonPrettyWriter extends JsonWriter {
    private int indent;

    public JsonPrettyWriter(Writer writer) {
        super(writer);
    }

    private JsonWriter newline() throws IOException {
        return append('\n').append("  ".repeat(indent));
    }

    @Override
    public JsonWriter appendObjectStart() throws IOException {
        super.appendObjectStart();
        indent++;
        return newline();
    }

    @Override
    public JsonWriter appendObjectEnd() throws IOException {
        indent--;
        newline();
        return super.appendObjectEnd();
    }

    @Override
    public JsonWriter appendArrayStart() throws IOException {
        super.appendArrayStart();
        indent++;
        return newline();
    }

    @Override
    public JsonWriter appendArrayEnd() throws IOException {
        indent--;
        newline();
        return super.appendArrayEnd();
    }

    @Override
    public JsonWriter appendSeparator() throws IOException {
        super.appendSeparator();
        return newline();
    }

    @Override
    public JsonWriter appendFieldSeparator() throws IOException {
        return append(": ");
    }
}
