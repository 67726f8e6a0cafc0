// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.codegen.heap;

import com.oracle.svm.hosted.webimage.JSCodeBuffer;
import com.oracle.svm.hosted.webimage.codegen.Array;
import com.oracle.svm.hosted.webimage.codegen.JSCodeGenTool;
import com.oracle.svm.hosted.webimage.codegen.WebImageJSProviders;
import com.oracle.svm.webimage.object.ConstantIdentityMapping;
import com.oracle.svm.webimage.object.ConstantIdentityMapping.IdentityNode;
import com.oracle.svm.webimage.object.ObjectInspector.ArrayType;
import com.oracle.svm.webimage.object.ObjectInspector.ObjectDefinition;
import com.oracle.svm.webimage.object.ObjectInspector.ObjectType;
import com.oracle.svm.webimage.object.ObjectInspector.StringType;

import jdk.vm.ci.meta.JavaKind;

/**
 * Writes the image heap as JavaScript: a declaration for each named object, then the
 * initialization of each object's fields and each array's elements, which only the back end
 * knows how to write.
 */
public class JSBootImageHeapLowerer {
    protected final WebImageJSProviders providers;
    protected final JSCodeGenTool jsLTools;
    protected final JSCodeBuffer masm;
    protected final ConstantIdentityMapping identityMapping;

    public JSBootImageHeapLowerer(WebImageJSProviders providers, JSCodeGenTool jsLTools, ConstantIdentityMapping identityMapping) {
        this.providers = providers;
        this.jsLTools = jsLTools;
        this.masm = jsLTools.getCodeBuffer();
        this.identityMapping = identityMapping;
    }

    /** The number of a kind in the heap's type bytes and in the table of array constructors. */
    public static int getKindNum(JavaKind kind) {
        return kind.ordinal();
    }

    /** What goes before the declarations; the base writes nothing. */
    public void emitSetup() {
    }

    public void lowerDeclarations() {
        for (IdentityNode node : identityMapping.identityNodes()) {
            if (!node.hasName()) {
                continue;
            }
            masm.emitNewLine();
            masm.emitText("const " + node.getName() + " = ");
            ObjectDefinition def = node.getDefinition();
            if (def instanceof StringType s) {
                emitStringDeclaration(s);
            } else if (def instanceof ArrayType<?> a) {
                emitArrayDeclaration(a);
            } else if (def instanceof ObjectType o) {
                emitObjectDeclaration(o);
            }
            masm.emitInsEnd();
        }
    }

    public void lowerInitialization() {
        for (IdentityNode node : identityMapping.identityNodes()) {
            ObjectDefinition def = node.getDefinition();
            int hashCode = def instanceof StringType ? 0 : providers.getConstantReflection().identityHashCode(def.getConstant());
            if (def instanceof ObjectType o) {
                emitObjectInitializer(node, o, hashCode);
            } else if (def instanceof ArrayType<?> a) {
                @SuppressWarnings("unchecked")
                ArrayType<ObjectDefinition> array = (ArrayType<ObjectDefinition>) a;
                emitArrayInitializer(node, array, hashCode);
            }
        }
    }

    protected void emitStringDeclaration(StringType s) {
        masm.emitStringLiteral(s.getValue());
    }

    protected void emitArrayDeclaration(ArrayType<?> a) {
        masm.emitText("new ");
        Array.getConstructor(a.componentType.getJavaKind()).emitReference(jsLTools);
        masm.emitText("(" + a.length() + ")");
    }

    protected void emitObjectDeclaration(ObjectType o) {
        masm.emitText("{}");
    }

    /** Only the back end knows the fields' names in the generated code. */
    protected void emitObjectInitializer(IdentityNode node, ObjectType odef, int hashCode) {
        throw new UnsupportedOperationException("only the web back end initializes objects");
    }

    /** Only the back end knows how element values are written. */
    protected void emitArrayInitializer(IdentityNode node, ArrayType<ObjectDefinition> atype, int hashCode) {
        throw new UnsupportedOperationException("only the web back end initializes arrays");
    }
}
