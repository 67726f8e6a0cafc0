package com.oracle.svm.enterprise.hosted.webimage.codegen.heap;

import com.oracle.svm.enterprise.hosted.webimage.EnterpriseJSCodeBuffer;
import com.oracle.svm.enterprise.hosted.webimage.EnterpriseWebImageOptions;
import com.oracle.svm.enterprise.hosted.webimage.metrickeys.EnterpriseImageBreakDownMetricKeys;
import com.oracle.svm.hosted.webimage.codegen.Array;
import com.oracle.svm.hosted.webimage.codegen.JSCodeGenTool;
import com.oracle.svm.hosted.webimage.codegen.WebImageJSProviders;
import com.oracle.svm.hosted.webimage.codegen.heap.JSBootImageHeapLowerer;
import com.oracle.svm.hosted.webimage.util.metrics.ImageMetricsCollector;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.webimage.JSNameGenerator;
import com.oracle.svm.webimage.functionintrinsics.JSFunctionDefinition;
import com.oracle.svm.webimage.functionintrinsics.JSGenericFunctionDefinition;
import com.oracle.svm.webimage.hightiercodegen.Emitter;
import com.oracle.svm.webimage.object.ConstantIdentityMapping;
import com.oracle.svm.webimage.object.ConstantIdentityMapping.IdentityNode;
import com.oracle.svm.webimage.object.ObjectInspector.ArrayType;
import com.oracle.svm.webimage.object.ObjectInspector.ObjectDefinition;
import com.oracle.svm.webimage.object.ObjectInspector.ObjectType;
import com.oracle.svm.webimage.object.ObjectInspector.StringType;
import com.oracle.svm.webimage.object.ObjectInspector.ValueType;

import java.util.Base64;
import java.util.Comparator;
import java.util.Iterator;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import jdk.vm.ci.common.JVMCIError;
import jdk.vm.ci.meta.JavaKind;

/**
 * Supports the binary image heap.
 * <p>
 * The {@link #doBinary} flag controls whether the binary image heap is used. Code should check it
 * first before using any of the binary specific methods of the overrides.
 */
public class EnterpriseJSBootImageHeapLowerer extends JSBootImageHeapLowerer {

    public static final String BASE64_STRING = JSNameGenerator.registerReservedSymbol("base64ConstantBinaryData");
    public static final String CONST_LIST = JSNameGenerator.registerReservedSymbol("C");
    public static final String ARRAY_CONSTRUCTORS = JSNameGenerator.registerReservedSymbol("arrayConstructors");
    /**
     * Name for the binary data.
     */
    public static final String BINARY_BUFFER = JSNameGenerator.registerReservedSymbol("binary_buffer");

    public static final JSFunctionDefinition CONSTRUCT_STATIC_OBJECTS = new JSGenericFunctionDefinition("constructStaticObjects", 1, false, null, false);
    public static final JSFunctionDefinition LOAD_STATIC_OBJECTS = new JSGenericFunctionDefinition("loadStaticObjects", 1, false, null, false);

    public static final String BINARY_HEAP_PROPERTY = "binaryImageHeap";

    /**
     * Path to the binary heap property. It has to be a valid JS expression.
     */
    public static final String BINARY_HEAP_ACCESS = "data." + BINARY_HEAP_PROPERTY;

    /**
     * Whether to emit binary serialized constants, or not.
     */
    private final boolean doBinary;

    public EnterpriseJSBootImageHeapLowerer(WebImageJSProviders providers, JSCodeGenTool jsLTools, ConstantIdentityMapping identityMapping) {
        super(providers, jsLTools, identityMapping);

        doBinary = BinaryBootImageHeapLowerer.isEnabled(HostedOptionValues.singleton().get());
    }

    /**
     * Emits the binary heap data, the list of constants and the call that constructs the static
     * objects.
     */
    @Override
    public void emitSetup() {
        super.emitSetup();

        if (!doBinary) {
            return;
        }

        // With the BIN format the data is read from data.binaryImageHeap, otherwise it is base64
        // encoded in a string.
        EnterpriseWebImageOptions.BinaryFormat binaryFormat = EnterpriseWebImageOptions.ConstantBinaryFormat.getValue(HostedOptionValues.singleton().get());

        // The cast assumes the lowerer was built with an EnterpriseJSCodeBuffer; only that buffer
        // carries the binary constant data read below.
        EnterpriseJSCodeBuffer codeBuffer = (EnterpriseJSCodeBuffer) masm;

        // The constructor table is emitted before the binary data so the generated script declares
        // it ahead of any code that constructs arrays from the heap.
        emitArrayConstructors();
        // Serializes the object graph into the code buffer; getBinaryConstantData below is only
        // meaningful after this call.
        BinaryBootImageHeapLowerer.lowerToBinary(identityMapping, jsLTools);

        BinaryConstantData constantData = codeBuffer.getBinaryConstantData();

        if (binaryFormat == EnterpriseWebImageOptions.BinaryFormat.BIN) {
            // The size is read lazily when metrics are collected, so it reflects the buffer's
            // final contents.
            ImageMetricsCollector.addAdditionalBreakdownKey(EnterpriseImageBreakDownMetricKeys.BINARY_HEAP_SIZE, () -> codeBuffer.getBinaryConstantData().getTotalSize());
        }

        // A negative offset means the object list was never written into the binary data.
        assert constantData.objectListOffset >= 0 : constantData.objectListOffset;

        if (binaryFormat == EnterpriseWebImageOptions.BinaryFormat.BASE64) {
            byte[] bytes = constantData.getByteArray();
            String b64 = Base64.getEncoder().encodeToString(bytes);

            masm.emitNewLine();
            masm.emitNewLine();
            masm.emitText("let " + BASE64_STRING + " = \"\"");

            // Splits the base64 text into chunks of 128 characters joined with "+"; a
            // 300-character string yields chunks of 128, 128 and 44.
            int lineLength = 128;
            for (int i = 0; i < b64.length(); i += lineLength) {
                masm.emitNewLine();
                masm.emitText("+ ");
                masm.emitStringLiteral(b64.substring(i, Math.min(b64.length(), i + lineLength)));
            }
            masm.emitText(";");
        }

        masm.emitNewLine();
        masm.emitNewLine();

        // The buffer is bound before the source is released so the heap stays reachable through
        // BINARY_BUFFER alone.
        jsLTools.genResolvedVarAssignmentPrefix(BINARY_BUFFER);
        switch (binaryFormat) {
            case BIN -> masm.emitText(BINARY_HEAP_ACCESS);
            case BASE64 -> masm.emitText("Base64Byte.decode(" + BASE64_STRING + ").buffer");
        }
        masm.emitInsEnd();

        masm.emitNewLine();

        switch (binaryFormat) {
            // Dropping the original reference lets the source text or property be collected once
            // the buffer is decoded.
            case BIN -> masm.emitText("delete " + BINARY_HEAP_ACCESS);
            case BASE64 -> masm.emitText(BASE64_STRING + " = null");
        }

        masm.emitInsEnd();

        Stream<IdentityNode> stream = StreamSupport.stream(identityMapping.identityNodes().spliterator(), false);
        Iterator<IdentityNode> it = stream.sorted(Comparator.comparingInt(IdentityNode::getNum)).iterator();

        masm.emitNewLine();
        masm.emitNewLine();

        masm.emitText("const " + CONST_LIST + " = [");
        // Starts at 0, so node numbers index C directly and holes stay undefined in JavaScript.
        int lastNodeNum = 0;
        // Nested emission requires top-level indent on entry, because the indent is reset to 0
        // afterwards rather than restored.
        assert masm.getScopeIndent() == 0 : masm.getScopeIndent();
        masm.setScopeIndent(1);
        while (it.hasNext()) {
            IdentityNode node = it.next();
            ObjectDefinition def = node.getDefinition();

            // If object was allocated, skip.
            if (def.offset >= 0) {
                continue;
            }

            int nodeNum = node.getNum();

            // Pad with empty slots so that each constant lands at its node number.
            for (; lastNodeNum < nodeNum; ++lastNodeNum) {
                masm.emitText(",");
            }

            masm.emitNewLine();

            if (def instanceof ObjectType) {
                emitObjectDeclaration((ObjectType) def);
            } else if (def instanceof ArrayType) {
                emitArrayDeclaration((ArrayType) def);
            } else if (def instanceof ValueType) {
                // Value types are not emitted.
                continue;
            } else if (def instanceof StringType) {
                emitStringDeclaration((StringType) def);
            } else {
                JVMCIError.shouldNotReachHere(def.toString());
            }
        }

        masm.setScopeIndent(0);
        masm.emitNewLine();
        masm.emitText("];");

        masm.emitNewLine();
        masm.emitNewLine();
        masm.emitNewLine();
        masm.emitNewLine();

        // Runs once the constant list exists, passing the offset where the object list starts in
        // the binary data.
        CONSTRUCT_STATIC_OBJECTS.emitCall(jsLTools, Emitter.of(constantData.getObjectListOffset()));
        masm.emitInsEnd();
        masm.emitNewLine();
    }

    /**
     * With the binary heap, loads the static objects before the regular initialization and
     * releases the binary buffer afterwards.
     */
    @Override
    public void lowerInitialization() {
        // Static objects must be loaded before the inherited initialization code that may read
        // them.
        if (doBinary) {
            masm.emitNewLine();
            LOAD_STATIC_OBJECTS.emitCall(jsLTools, Emitter.of(((EnterpriseJSCodeBuffer) masm).getBinaryConstantData().getObjectListOffset()));
            masm.emitInsEnd();
        }

        super.lowerInitialization();

        if (doBinary) {
            masm.emitNewLine();
            // Cleared after all initialization so the binary data can be garbage collected.
            masm.emitText(BINARY_BUFFER + " = null");
            masm.emitInsEnd();
        }
    }

    /**
     * Generates references to all named identity nodes.
     * <p>
     * The identity nodes are only used in the binary encoding of the object graph. But since they
     * are not directly referenced in the program, we must generate constants which reference the
     * corresponding nodes and which have a representative name.
     */
    @Override
    public void lowerDeclarations() {
        // Without the binary heap the inherited per-constant declarations are used unchanged.
        if (!doBinary) {
            super.lowerDeclarations();
            return;
        }

        for (IdentityNode node : identityMapping.identityNodes()) {
            if (!node.hasName()) {
                continue;
            }

            String name = node.getName();

            masm.emitNewLine();
            // Named constants are aliases into C by node number, which matches the padding in
            // emitSetup.
            masm.emitText("const " + name + " = " + CONST_LIST + "[");
            masm.emitIntLiteral(node.getNum());
            masm.emitText("];");
        }

        masm.emitNewLine();
    }

    @Override
    protected void emitObjectInitializer(IdentityNode node, ObjectType odef, int hashCode) {
        // If the object was allocated it is already initialized.
        if (odef.offset >= 0) {
            return;
        }

        super.emitObjectInitializer(node, odef, hashCode);
    }

    @Override
    protected void emitArrayInitializer(IdentityNode node, ArrayType<ObjectDefinition> atype, int hashCode) {
        // If the array was allocated it is already initialized.
        if (atype.offset >= 0) {
            return;
        }

        super.emitArrayInitializer(node, atype, hashCode);
    }

    /**
     * Emits the array of array constructors, one for each {@link JavaKind}.
     */
    private void emitArrayConstructors() {
        masm.emitNewLine();
        masm.emitNewLine();

        masm.emitText("const " + ARRAY_CONSTRUCTORS + " = [");

        assert masm.getScopeIndent() == 0 : masm.getScopeIndent();
        masm.setScopeIndent(1);

        // One entry per JavaKind in enum order, so indices in the binary data follow JavaKind
        // ordinals.
        for (JavaKind kind : JavaKind.values()) {
            masm.emitNewLine();
            Array.getConstructor(kind).emitReference(jsLTools);
            masm.emitText(",");
        }

        masm.setScopeIndent(0);
        masm.emitNewLine();
        masm.emitText("];");
    }

}
