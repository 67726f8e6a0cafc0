// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.replacements.DefaultJavaLoweringProvider;
import jdk.graal.compiler.vector.architecture.VectorArchitecture;

import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import java.util.Map;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.extended.GuardingNode;
import jdk.graal.compiler.nodes.java.AbstractNewArrayNode;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.SerializableConstant;

import jdk.graal.compiler.replacements.arraycopy.ArrayCopyNode;

/**
 * Every method in this stub does no work: the lower methods leave nodes as they are, getLowerings
 * gives an empty immutable map, the guard and constant methods return null, and the constructor
 * ignores its boolean and leaves both snippet template fields null.
 */
public class EnterpriseLoweringProvider {
    protected final DefaultJavaLoweringProvider basicLoweringProvider;
    protected final VectorArchitecture vectorArchitecture;
    protected BulkAllocationSnippetTemplates bulkAllocationSnippets;
    protected com.oracle.graal.enterprise.phases.strings.StringBuilderSnippets.Templates stringBuilderSnippets;

    public EnterpriseLoweringProvider(DefaultJavaLoweringProvider arg0, VectorArchitecture arg1, boolean arg2) {
        this.basicLoweringProvider = arg0;
        this.vectorArchitecture = arg1;
    }

    /** Lowers a new array of a vectorizable size to vector stores of the element kind; only the compiler can. */
    protected void lowerNewArrayToVector(jdk.graal.compiler.nodes.java.NewArrayNode newArray, LoweringTool tool, JavaKind elementKind) {
    }


    public VectorArchitecture getVectorArchitecture() {
        return vectorArchitecture;
    }

    public static boolean mayExpandToLoop(ArrayCopyNode arg0) {
        return false;
    }

    public void lower(Node node, LoweringTool tool) {
    }

    public Map<Class<? extends Node>, NodeLoweringProvider<?>> getLowerings() {
        return java.util.Map.of();
    }

    protected GuardingNode createNegativeArrayLengthGuard(AbstractNewArrayNode newArray, LogicNode condition, LoweringTool tool) {
        return null;
    }

    protected SerializableConstant asSerializable(JavaConstant c) {
        return null;
    }

    public boolean canUseUnmaskedAddress(Node address, Node usage) {
        return false;
    }

    public boolean mightNeedMaskedAddress(Node address, Node usage) {
        return false;
    }

    public static class Options {
        public static final jdk.graal.compiler.options.OptionKey<Boolean> OptBulkAllocation = new jdk.graal.compiler.options.OptionKey<>(true);
    }

    public static class WriteCollector {

        public void addInitializingWrite(Object arg0, JavaKind arg1, long arg2) {
        }
    }
}
