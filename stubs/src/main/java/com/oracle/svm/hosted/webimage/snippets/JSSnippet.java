// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.snippets;

/** A piece of JavaScript that goes into the generated code as it is. */
public class JSSnippet {
    private final String code;

    public JSSnippet(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return code;
    }
}
