// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise;

import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;

import com.oracle.graal.nodes.enterprise.FastInitializeInstanceNode;
import jdk.graal.compiler.nodes.spi.LoweringTool;

import com.oracle.svm.core.graal.snippets.SubstrateAllocationSnippets;
import org.graalvm.word.impl.Word;

public class BulkAllocationSnippetTemplates {
    public BulkAllocationSnippetTemplates(OptionValues arg0, Providers arg1) {
    }


    public static Word tlabAllocate(SubstrateAllocationSnippets arg0, int arg1, boolean arg2, boolean arg3) {
        return null;
    }

    public static void fastInitializeObject(SubstrateAllocationSnippets arg0, Word arg1, Word arg2) {
    }

    public static void fastInitializeArray(SubstrateAllocationSnippets arg0, Word arg1, Word arg2, int arg3) {
    }

    public void lower(Object arg0, LoweringTool arg1) {
    }
}
