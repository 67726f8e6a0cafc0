// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.webimage.functionintrinsics;

import com.oracle.svm.hosted.webimage.codegen.JSCodeGenTool;
import com.oracle.svm.webimage.hightiercodegen.IEmitter;

/** A function of the generated code's runtime, called by its name, with a fixed number of arguments. */
public class JSGenericFunctionDefinition extends JSFunctionDefinition {
    private final String name;
    private final int numArgs;
    private final boolean varArgs;
    private final IEmitter receiver;

    public JSGenericFunctionDefinition(String name, int numArgs, boolean varArgs, IEmitter receiver, boolean isProperty) {
        this.name = name;
        this.numArgs = numArgs;
        this.varArgs = varArgs;
        this.receiver = receiver;
    }

    @Override
    public String getFunctionName() {
        return name;
    }

    @Override
    public void emitReference(JSCodeGenTool tool) {
        if (receiver != null) {
            receiver.lower(tool);
            tool.getCodeBuffer().emitText(".");
        }
        super.emitReference(tool);
    }

    @Override
    public void emitCall(JSCodeGenTool tool, IEmitter... args) {
        if (!varArgs && args.length != numArgs) {
            throw new IllegalArgumentException(name + " takes " + numArgs + " arguments, not " + args.length);
        }
        super.emitCall(tool, args);
    }
}
