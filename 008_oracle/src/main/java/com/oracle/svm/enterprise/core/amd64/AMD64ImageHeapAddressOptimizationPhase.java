/*
 * Rewrites memory addresses whose base is an image heap object constant so that they use the heap
 * base register instead. run walks every AMD64AddressNode in the graph. Where the base is a
 * SubstrateObjectConstant that isInlinableConstant accepts, it swaps in an ImageHeapAddressNode
 * that carries the constant, index, scale and displacement. It then deletes the constant node once
 * nothing else uses it. The same predicates gate the backend's move factory and the feature class
 * a, which inserts this phase.
 */
package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.SubstrateUtil;
import com.oracle.svm.core.graal.meta.SharedConstantReflectionProvider;
import com.oracle.svm.core.meta.SubstrateObjectConstant;
import com.oracle.svm.core.option.HostedOptionKey;

import jdk.graal.compiler.core.amd64.AMD64AddressNode;
import jdk.graal.compiler.core.common.type.CompressibleConstant;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.BasePhase;

/**
 * Rewrites memory operands of the form:
 *
 * <ul>
 * <li>{@code [constant + scaledIndex]}
 * </ul>
 *
 * where the constant is an image heap object, so that the constant is folded into the displacement
 * relative to the heap base register:
 *
 * <ul>
 * <li>{@code [heapBase + constantOffset + scaledIndex]}
 * </ul>
 */
class AMD64ImageHeapAddressOptimizationPhase extends BasePhase<CoreProviders> {

    /**
     * The OptInlineImageHeapConstants option defaults to true and is a hosted option, so its value
     * is fixed when the image is built.
     */
    public static class ImageHeapOptions {
        public static final HostedOptionKey<Boolean> OptInlineImageHeapConstants = new HostedOptionKey<>(true);
    }

    /**
     * Returns true only when three things hold: the option is on, isolates are spawned, and the
     * LLVM backend is not in use. Phase registration and constant inlining both require it.
     */
    static boolean isInlineConstantsEnabled() {
        return ImageHeapOptions.OptInlineImageHeapConstants.getValue() && SubstrateOptions.SpawnIsolates.getValue() && !SubstrateOptions.useLLVMBackend();
    }

    static boolean isInlinableConstant(CompressibleConstant constant, SharedConstantReflectionProvider constantReflection) {
        if (!isInlineConstantsEnabled()) {
            return false;
        }

        // During image build every constant is accepted once inlining is enabled; the offset test
        // applies only at run time.
        if (SubstrateUtil.HOSTED) {
            return true;
        }
        // At run time a constant whose reported image heap offset is 0 is rejected.
        return constantReflection.getImageHeapOffset(constant) != 0;
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders providers) {
        SharedConstantReflectionProvider constantReflection = (SharedConstantReflectionProvider) providers.getConstantReflection();
        // Only AMD64AddressNode instances are visited, so address nodes created by earlier
        // rewrites in this loop are never revisited.
        for (AMD64AddressNode node : graph.getNodes().filter(AMD64AddressNode.class)) {
            ValueNode base = node.getBase();
            // A null base, a non-constant base or a non-object constant leaves the address
            // unchanged.
            if (base != null && base.isJavaConstant() && base.asJavaConstant() instanceof SubstrateObjectConstant) {
                SubstrateObjectConstant constant = (SubstrateObjectConstant) base.asJavaConstant();
                if (isInlinableConstant(constant, constantReflection)) {
                    // The old node's usages move to the new node, which graph.unique may merge
                    // with an equal existing node. The base is dropped because lowering supplies
                    // the heap base register, and the scale is passed on as the stride.
                    node.replaceAndDelete(graph.unique(new ImageHeapAddressNode(constant, node.getIndex(), node.getScale(), node.getDisplacement())));
                    // The constant may still feed other nodes, so it is deleted only when the
                    // rewritten address was its last user.
                    if (base.hasNoUsages()) {
                        base.safeDelete();
                    }
                }
            }
        }
    }

}
