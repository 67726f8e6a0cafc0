// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.replacements;

import java.util.List;

import org.graalvm.word.WordBase;

import com.oracle.svm.core.graal.code.SubstrateCallingConventionKind;
import jdk.graal.compiler.core.common.CompilationIdentifier;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.nodes.java.LoadFieldNode;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.GraphKit;
import jdk.graal.compiler.word.WordTypes;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.Signature;

/** The graph kit of the image: C calls, boxing and loads besides the compiler's kit. */
public class SubstrateGraphKit extends GraphKit {
    /**
     * This stub ignores every argument but providers and starts from an empty graph, where the
     * builder's kit builds its graph for the given method and compilation.
     */
    public SubstrateGraphKit(DebugContext debug, ResolvedJavaMethod method, Providers providers, WordTypes wordTypes, GraphBuilderConfiguration.Plugins graphBuilderPlugins,
                    CompilationIdentifier compilationId) {
        super(new StructuredGraph(), providers);
    }

    public SubstrateGraphKit(DebugContext debug, ResolvedJavaMethod method, Providers providers, GraphBuilderConfiguration.Plugins graphBuilderPlugins, CompilationIdentifier compilationId,
                    boolean trackNodeSourcePosition) {
        // This stub drops trackNodeSourcePosition and passes null word types.
        this(debug, method, providers, null, graphBuilderPlugins, compilationId);
    }

    /** The values of the method's parameters, as the graph starts with them. */
    public List<ValueNode> getInitialArguments() {
        // Each node-building method of this stub throws, where the builder's kit adds the node to
        // its graph.
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }

    /** Calls the address with the arguments in the calling convention; the result of the call. */
    public ValueNode createIndirectCall(ValueNode targetAddress, List<ValueNode> arguments, Signature signature, SubstrateCallingConventionKind callKind) {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }

    /** Ends building and hands over the graph. */
    public StructuredGraph finalizeGraph() {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }

    /** Whether values of the class are machine words. */
    public static boolean isWord(Class<?> clazz) {
        return WordBase.class.isAssignableFrom(clazz);
    }

    public ValueNode loadLocal(int index, JavaKind slotKind) {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }

    public LoadFieldNode createLoadField(ValueNode object, ResolvedJavaField field) {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }

    public ValueNode createLoadIndexed(ValueNode array, int index, JavaKind kind) {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }

    public ValueNode createCFunctionCall(ValueNode targetAddress, List<ValueNode> arguments, Signature signature, boolean emitDirectCall, boolean emitExceptionEdge) {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }

    public ValueNode createUnboxing(ValueNode boxed, JavaKind targetKind) {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }

    public ValueNode createBoxing(ValueNode value, JavaKind kind, ResolvedJavaType boxedType) {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }

    public jdk.graal.compiler.nodes.ConstantNode createConstant(Constant value, JavaKind kind) {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }

    public ValueNode createLong(long value) {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }
}
