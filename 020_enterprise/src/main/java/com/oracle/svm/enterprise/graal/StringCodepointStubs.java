package com.oracle.svm.enterprise.graal;

import java.util.EnumSet;

import com.oracle.graal.nodes.enterprise.StringCodepointIndexToByteIndexNode;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.vm.ci.amd64.AMD64;

/**
 * The holder of the String codepoint stubs that StringCodepointStubFeature compiles; the CPU
 * features they need at least fold into a constant.
 */
public final class StringCodepointStubs {
    private StringCodepointStubs() {
    }

    /**
     * Folds at build time, so the returned feature set is fixed in the image; the name joins the
     * node class and its method with an underscore.
     */
    @Fold
    public static EnumSet<AMD64.CPUFeature> StringCodepointIndexToByteIndexNode_getMinimumFeatures() {
        return StringCodepointIndexToByteIndexNode.getMinimumFeatures();
    }
}
