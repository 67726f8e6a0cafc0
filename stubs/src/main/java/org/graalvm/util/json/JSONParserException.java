// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.util.json;

/** Thrown for text that is no valid JSON. */
public class JSONParserException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public JSONParserException(String message) {
        super(message);
    }
}
