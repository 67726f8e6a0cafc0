// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.codegen;

import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.webimage.JSCodeBuffer;
import com.oracle.svm.webimage.hightiercodegen.IEmitter;

import jdk.graal.compiler.nodes.ValueNode;

/** Writes the parts of JavaScript statements into the code buffer. */
public class JSCodeGenTool {
    private final WebImageJSProviders providers;
    private final JSCodeBuffer codeBuffer;
    /** The node lowerer made for this tool; it writes the values of nodes. */
    WebImageJSNodeLowerer nodeLowerer;

    public JSCodeGenTool(WebImageJSProviders providers, JSCodeBuffer codeBuffer) {
        this.providers = providers;
        this.codeBuffer = codeBuffer;
    }

    public JSCodeBuffer getCodeBuffer() {
        return codeBuffer;
    }

    public WebImageJSProviders getJSProviders() {
        return providers;
    }

    public WebImageProviders getProviders() {
        return providers;
    }

    public int getCodeSize() {
        return codeBuffer.codeSize();
    }

    public void lowerValue(ValueNode node) {
        nodeLowerer.lowerValue(node);
    }

    /** Writes {@code name = }. */
    public void genResolvedVarAssignmentPrefix(String name) {
        codeBuffer.emitText(name + " = ");
    }

    /** Writes {@code const name = }. */
    public void genResolvedConstDeclPrefix(String name) {
        codeBuffer.emitText("const " + name + " = ");
    }

    /** Ends a declaration, with the comment if there is one. */
    public void genResolvedVarDeclPostfix(String comment) {
        codeBuffer.emitInsEnd();
        if (comment != null) {
            codeBuffer.emitText(" // " + comment);
        }
        codeBuffer.emitNewLine();
    }

    /** Writes {@code Type.prototype.method}. */
    public void genPrototypeMethodReference(HostedMethod method) {
        codeBuffer.emitText(providers.typeControl().requestTypeName(method.getDeclaringClass()) + ".prototype." + method.getName());
    }

    /** Writes {@code function.call(thisArg, arguments)}; without thisArg, the arguments start with the receiver. */
    public void genFunctionCall(IEmitter thisArg, IEmitter function, IEmitter arguments) {
        function.lower(this);
        codeBuffer.emitText(".call(");
        if (thisArg != null) {
            thisArg.lower(this);
            codeBuffer.emitText(", ");
        }
        arguments.lower(this);
        codeBuffer.emitText(")");
    }

    /** Writes the text of a resource file. */
    public void lowerFile(LowerableResource resource) {
        codeBuffer.emitText(resource.getContent());
        codeBuffer.emitNewLine();
    }
}
