/*
 * Emits the JavaScript that rebuilds image heap constants from a binary buffer when the binary
 * heap option is on, and otherwise falls back to the inherited lowering. emitSetup writes a table
 * of array constructors and lays out the binary heap. It binds BINARY_BUFFER to the heap bytes,
 * taken either from a data property or from a Base64 literal. It then emits the array C for
 * constants that have no binary offset and calls constructStaticObjects with the object list
 * offset. lowerDeclarations binds each named constant to its slot in C by identity number.
 * lowerInitialization wraps the inherited initialization between loadStaticObjects and clearing
 * the buffer.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.heap;

import static com.oracle.svm.enterprise.hosted.webimage.ConstantBinaryFormatOptions.CONSTANT_BINARY_FORMAT;

import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.hosted.webimage.ConstantBinaryFormatOptions.BinaryFormat;
import com.oracle.svm.enterprise.hosted.webimage.EnterpriseCodeBuffer;
import com.oracle.svm.enterprise.hosted.webimage.metrickeys.HeapMetrics;
import com.oracle.svm.hosted.webimage.codegen.Array;
import com.oracle.svm.hosted.webimage.codegen.JSCodeGenTool;
import com.oracle.svm.hosted.webimage.codegen.WebImageJSProviders;
import com.oracle.svm.hosted.webimage.codegen.heap.JSBootImageHeapLowerer;
import com.oracle.svm.hosted.webimage.util.metrics.ImageMetricsCollector;
import com.oracle.svm.webimage.JSNameGenerator;
import com.oracle.svm.webimage.functionintrinsics.JSFunctionDefinition;
import com.oracle.svm.webimage.functionintrinsics.JSGenericFunctionDefinition;
import com.oracle.svm.webimage.object.ConstantIdentityMapping;
import com.oracle.svm.webimage.object.ConstantIdentityMapping.IdentityNode;
import com.oracle.svm.webimage.object.ObjectInspector.ArrayType;
import com.oracle.svm.webimage.object.ObjectInspector.ObjectDefinition;
import com.oracle.svm.webimage.object.ObjectInspector.ObjectType;
import com.oracle.svm.webimage.object.ObjectInspector.StringType;
import com.oracle.svm.webimage.object.ObjectInspector.ValueType;

import java.util.Base64;
import java.util.Comparator;
import java.util.stream.StreamSupport;

import jdk.graal.compiler.hightiercodegen.Emitter;
import jdk.vm.ci.common.JVMCIError;
import jdk.vm.ci.meta.JavaKind;

public class BinaryHeapLowerer2 extends JSBootImageHeapLowerer {
    public static final String BASE64_CONSTANT_DATA = JSNameGenerator.registerReservedSymbol("base64ConstantBinaryData");
    public static final String CONSTANT_ARRAY = JSNameGenerator.registerReservedSymbol("C");
    public static final String ARRAY_CONSTRUCTORS = JSNameGenerator.registerReservedSymbol("arrayConstructors");
    public static final String BINARY_BUFFER = JSNameGenerator.registerReservedSymbol("binary_buffer");

    public static final JSFunctionDefinition CONSTRUCT_STATIC_OBJECTS_FN = new JSGenericFunctionDefinition("constructStaticObjects", 1, false, null, false);
    public static final JSFunctionDefinition LOAD_STATIC_OBJECTS_FN = new JSGenericFunctionDefinition("loadStaticObjects", 1, false, null, false);

    public static final String BINARY_IMAGE_HEAP = "binaryImageHeap";

    public static final String BINARY_IMAGE_HEAP_PATH = "data.binaryImageHeap";

    private final boolean useBinaryHeap;

    public BinaryHeapLowerer2(WebImageJSProviders providers, JSCodeGenTool jsLTools, ConstantIdentityMapping identityMapping) {
        super(providers, jsLTools, identityMapping);
        // Read once from the hosted options; every override below checks this flag before emitting
        // any binary heap code.
        this.useBinaryHeap = BinaryHeapLowerer.isBinaryEnabled(HostedOptionValues.singleton());
    }

    @Override
    public void emitSetup() {
        super.emitSetup();

        if (!useBinaryHeap) {
            return;
        }

        final BinaryFormat binaryFormat = CONSTANT_BINARY_FORMAT.getValue(HostedOptionValues.singleton());

        // The downcast requires the code buffer to be an EnterpriseCodeBuffer, since the heap
        // layout is reached only through it.
        EnterpriseCodeBuffer masm = (EnterpriseCodeBuffer) this.masm;

        // The constructor table is written before the heap data and the constant array, so it is
        // already declared when the code emitted further on runs.
        emitArrayConstructors();

        BinaryHeapLowerer.emitBinaryHeap(identityMapping, jsLTools);

        ObjectDataLayout heap = masm.getHeap();

        if (binaryFormat == BinaryFormat.BIN) {
            // A supplier is registered rather than a number, so the heap size is read when the
            // metric is collected.
            ImageMetricsCollector.addAdditionalBreakdownKey(HeapMetrics.binaryHeapSizeMetric, () -> masm.getHeap().getSize());
        }

        // ObjectDataLayout starts this offset at -1, so the assert checks that it was set before
        // it is passed to constructStaticObjects below.
        assert heap.objectListOffset >= 0 : heap.objectListOffset;

        // This option stores the binary data as a Base64 encoded string literal.
        if (binaryFormat == BinaryFormat.BASE64) {
            byte[] data = heap.toBytes();

            Base64.Encoder encoder = Base64.getEncoder();
            String base64 = encoder.encodeToString(data);

            // Line width of base64 string literal.
            int lineWidth = 128;
            masm.emitNewLine();
            masm.emitNewLine();
            masm.emitText("let " + BASE64_CONSTANT_DATA + " = \"\"");
            // Splits the literal into chunks of at most lineWidth characters, each joined with
            // "+". For example, 300 characters give chunks 0-128, 128-256 and 256-300. Empty data
            // leaves just the initial "".
            for (int i = 0; i < base64.length(); i += lineWidth) {
                masm.emitNewLine();
                masm.emitText("+ ");
                masm.emitStringLiteral(base64.substring(i, Math.min(base64.length(), i + lineWidth)));
            }
            masm.emitText(";");
        }

        masm.emitNewLine();
        masm.emitNewLine();

        jsLTools.genResolvedVarAssignmentPrefix(BINARY_BUFFER);

        // Only BIN and BASE64 produce a source expression; any other format emits nothing after
        // the assignment prefix.
        switch (binaryFormat) {
            case BIN -> masm.emitText(BINARY_IMAGE_HEAP_PATH);
            case BASE64 -> masm.emitText("Base64Byte.decode(" + BASE64_CONSTANT_DATA + ").buffer");
            default -> {
            }
        }
        masm.emitInsEnd();
        masm.emitNewLine();

        // Free the buffer that contains the binary heap again
        switch (binaryFormat) {
            case BIN -> masm.emitText("delete " + BINARY_IMAGE_HEAP_PATH);
            case BASE64 -> masm.emitText(BASE64_CONSTANT_DATA + " = null");
            default -> {
            }
        }
        masm.emitInsEnd();

        var identityNodeStream = StreamSupport.stream(identityMapping.identityNodes().spliterator(), false);

        // Nodes are sorted by identity number, so idNum never drops below the last emitted number
        // and the comma loop never runs backwards.
        var sortedIdentityNodes = identityNodeStream.sorted(Comparator.comparingInt(IdentityNode::getNum)).iterator();

        int lastIdentityNodeIdentityNum = 0;

        masm.emitNewLine();
        masm.emitNewLine();
        masm.emitText("const " + CONSTANT_ARRAY + " = [");

        // The array body is indented one level. The indent is reset to 0 after the loop, which the
        // assert in emitArrayConstructors also expects.
        assert masm.getScopeIndent() == 0 : masm.getScopeIndent();
        masm.setScopeIndent(1);

        while (sortedIdentityNodes.hasNext()) {
            IdentityNode idNode = sortedIdentityNodes.next();

            ObjectDefinition definition = idNode.getDefinition();

            // Constants with a non-negative offset live in the binary heap, so they get no element
            // here and their slot stays a hole.
            if (definition.offset >= 0) {
                continue;
            }

            int idNum = idNode.getNum();

            // Need to put commas for free elements, accounting for missing identity nodes
            for (int i = lastIdentityNodeIdentityNum; i < idNum; i++) {
                masm.emitText(",");
            }

            lastIdentityNodeIdentityNum = idNum;

            masm.emitNewLine();

            if (definition instanceof ObjectType) {
                emitObjectDeclaration((ObjectType) definition);
            } else if (definition instanceof ArrayType) {
                emitArrayDeclaration((ArrayType) definition);
            } else if ((Object) definition instanceof ValueType) {
                continue;
            } else if (definition instanceof StringType) {
                emitStringDeclaration((StringType) definition);
            } else {
                JVMCIError.shouldNotReachHere(definition.toString());
            }
        }

        masm.setScopeIndent(0);

        masm.emitNewLine();
        masm.emitText("];");
        masm.emitNewLine();
        masm.emitNewLine();
        masm.emitNewLine();
        masm.emitNewLine();

        // The object list offset tells the JavaScript function where the object list sits inside
        // BINARY_BUFFER.
        CONSTRUCT_STATIC_OBJECTS_FN.emitCall(jsLTools, Emitter.of(heap.getObjectListOffset()));
        masm.emitInsEnd();

        masm.emitNewLine();
    }

    @Override
    public void lowerInitialization() {
        if (useBinaryHeap) {
            masm.emitNewLine();
            // Static objects are loaded from the buffer before the inherited initialization runs.
            LOAD_STATIC_OBJECTS_FN.emitCall(jsLTools, Emitter.of(((EnterpriseCodeBuffer) masm).getHeap().getObjectListOffset()));
            masm.emitInsEnd();
        }

        super.lowerInitialization();

        if (useBinaryHeap) {
            masm.emitNewLine();
            // The buffer is released only after the inherited initialization, which may still read
            // from it.
            masm.emitText(BINARY_BUFFER + " = null");
            masm.emitInsEnd();
        }
    }

    @Override
    public void lowerDeclarations() {
        if (!useBinaryHeap) {
            super.lowerDeclarations();
            return;
        }

        // Only named nodes get a binding, indexed by identity number to match the layout of C. For
        // example, a node numbered 5 named x yields "const x = C[5];".
        for (IdentityNode idNode : identityMapping.identityNodes()) {
            if (!idNode.hasName()) {
                continue;
            }

            String name = idNode.getName();
            masm.emitNewLine();

            masm.emitText("const " + name + " = " + CONSTANT_ARRAY + "[");
            masm.emitIntLiteral(idNode.getNum());
            masm.emitText("];");
        }

        masm.emitNewLine();
    }

    /**
     * Object declarations that are already instantiated in {@link #emitSetup} don't need an
     * initializer.
     */
    @Override
    protected void emitObjectInitializer(IdentityNode idNode, ObjectType odef, int hashCode) {
        if (odef.offset >= 0) {
            return;
        }

        super.emitObjectInitializer(idNode, odef, hashCode);
    }

    /**
     * Array declarations that are already instantiated in {@link #emitSetup} don't need an
     * initializer.
     */
    @Override
    protected void emitArrayInitializer(IdentityNode idNode, ArrayType<ObjectDefinition> atype, int hashCode) {
        if (atype.offset >= 0) {
            return;
        }
        super.emitArrayInitializer(idNode, atype, hashCode);
    }

    private void emitArrayConstructors() {
        masm.emitNewLine();
        masm.emitNewLine();
        masm.emitText("const " + ARRAY_CONSTRUCTORS + " = [");

        assert masm.getScopeIndent() == 0 : masm.getScopeIndent();
        masm.setScopeIndent(1);

        // One entry per JavaKind in declaration order, so an entry's position equals that kind's
        // ordinal(). Each entry has a trailing comma.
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
