// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.webimage.functionintrinsics;

import com.oracle.svm.hosted.webimage.codegen.JSCodeGenTool;
import com.oracle.svm.webimage.hightiercodegen.IEmitter;

/** A JavaScript function that the generated code calls. */
public abstract class JSFunctionDefinition {

    public abstract String getFunctionName();

    public void emitReference(JSCodeGenTool tool) {
        tool.getCodeBuffer().emitText(getFunctionName());
    }

    /** Writes {@code name(a, b, ...)}. */
    public void emitCall(JSCodeGenTool tool, IEmitter... args) {
        emitReference(tool);
        tool.getCodeBuffer().emitText("(");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                tool.getCodeBuffer().emitText(", ");
            }
            args[i].lower(tool);
        }
        tool.getCodeBuffer().emitText(")");
    }
}
