// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.util.json;

/** Text that is not well-formed JSON. */
public class JsonParserException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public JsonParserException(String message) {
        super(message);
    }
}
