// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage;

import jdk.graal.compiler.options.OptionValues;

/** The text of the JavaScript being generated, with the indent of its current scope. */
public class JSCodeBuffer {
    private final StringBuilder text = new StringBuilder();
    private int scopeIndent;

    public JSCodeBuffer(OptionValues options) {
    }

    public void emitText(String s) {
        text.append(s);
    }

    /** Ends the line and indents the next one to the scope. */
    public void emitNewLine() {
        text.append('\n').append("    ".repeat(scopeIndent));
    }

    /** Ends a statement. */
    public void emitInsEnd() {
        text.append(';');
    }

    public void emitIntLiteral(int value) {
        text.append(value);
    }

    public void emitStringLiteral(String s) {
        text.append('"').append(s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append('"');
    }

    public int getScopeIndent() {
        return scopeIndent;
    }

    public void setScopeIndent(int scopeIndent) {
        this.scopeIndent = scopeIndent;
    }

    public int codeSize() {
        return text.length();
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
