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
import jdk.vm.ci.meta.ConstantReflectionProvider;

/**
 * Finds addresses which use a SubstrateObjectConstant as the base and replaces them with an
 * address node that refers to the constant directly.
 */
class AMD64ImageHeapAddressOptimizationPhase extends BasePhase<CoreProviders> {

    /**
     * Only allow inlining of constants when the following conditions are all true.
     * @return true when all criteria are met, otherwise false
     */
    static boolean isImageHeapInliningEnabled() {
        // Option must be enabled
        return Options.OptInlineImageHeapConstants.getValue()
                        && SubstrateOptions.SpawnIsolates.getValue()
                        // Not supported with the LLVM backend.
                        && !SubstrateOptions.useLLVMBackend();
    }

    /**
     * Returns false whenever the feature is off; at image build time every constant qualifies,
     * since offsets are not checked while hosted.
     */
    static boolean canInlineConstant(CompressibleConstant constant, ConstantReflectionProvider constantReflection) {
        if (!isImageHeapInliningEnabled()) {
            return false;
        } else if (SubstrateUtil.HOSTED) {
            return true;
        }
        // Constants at image heap offset 0 are not inlined
        return ((SharedConstantReflectionProvider) constantReflection).getImageHeapOffset(constant) != 0;
    }

    public static class Options {
        /**
         * Defaults to true, so inlining is on unless the option is turned off at image build time.
         */
        public static final HostedOptionKey<Boolean> OptInlineImageHeapConstants = new HostedOptionKey<>(true);
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        final ConstantReflectionProvider constantReflection = context.getConstantReflection();
        // Each address whose base is an image heap object constant is rewritten to address that
        // constant directly, keeping index, scale and displacement unchanged.
        for (AMD64AddressNode n : graph.getNodes().filter(AMD64AddressNode.class)) {
            ValueNode base = n.getBase();
            if (base != null && base.isJavaConstant() && base.asJavaConstant() instanceof SubstrateObjectConstant) {
                SubstrateObjectConstant inlineConstant = (SubstrateObjectConstant) base.asJavaConstant();
                if (canInlineConstant(inlineConstant, constantReflection)) {
                    // graph.unique reuses an equal existing node rather than adding a duplicate
                    // address node.
                    n.replaceAndDelete(graph.unique(new ImageHeapAddressNode(inlineConstant, n.getIndex(), n.getStride(), n.getDisplacement())));

                    // The constant base may still feed other nodes, so it is deleted only once
                    // this address was its last use.
                    if (base.hasNoUsages()) {
                        base.safeDelete();
                    }
                }
            }
        }
    }

}
