// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.util.json;

import java.io.IOException;
import java.io.Reader;

import jdk.graal.compiler.util.json.JsonParser;
import jdk.graal.compiler.util.json.JsonParserException;

/** The older name of the compiler's JSON parser: objects become EconomicMaps, arrays Lists. */
public final class JSONParser {
    private final JsonParser parser;

    public JSONParser(Reader reader) {
        this.parser = new JsonParser(reader);
    }

    public Object parse() throws IOException {
        try {
            return parser.parse();
        } catch (JsonParserException e) {
            throw new JSONParserException(e.getMessage());
        }
    }
}
