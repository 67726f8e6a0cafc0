// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise;

import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;

import com.oracle.graal.nodes.enterprise.FastInitializeInstanceNode;
import jdk.graal.compiler.nodes.spi.LoweringTool;

import com.oracle.svm.core.graal.snippets.SubstrateAllocationSnippets;
import org.graalvm.word.impl.Word;

public class BulkAllocationSnippetTemplates extends jdk.graal.compiler.replacements.SnippetTemplate.AbstractTemplates {
    protected jdk.graal.compiler.replacements.SnippetTemplate.SnippetInfo tlabAllocate;
    protected jdk.graal.compiler.replacements.SnippetTemplate.SnippetInfo fastInitializeObject;
    protected jdk.graal.compiler.replacements.SnippetTemplate.SnippetInfo fastInitializeArray;

    public BulkAllocationSnippetTemplates(OptionValues arg0, Providers arg1) {
        super(arg0, arg1);
    }

    /** Lowers the initialization of a new instance with the fastInitializeObject snippet; only the compiler can. */
    public void lower(FastInitializeInstanceNode node, LoweringTool tool) {
    }

    /** Lowers the initialization of a new array with the fastInitializeArray snippet; only the compiler can. */
    public void lower(com.oracle.graal.nodes.enterprise.gc.FastInitializeArrayNode node, LoweringTool tool) {
    }


    public static Word tlabAllocate(SubstrateAllocationSnippets arg0, int arg1, boolean arg2, boolean arg3) {
        return null;
    }

    public static void fastInitializeObject(SubstrateAllocationSnippets arg0, Word arg1, Word arg2) {
    }

    public static void fastInitializeArray(SubstrateAllocationSnippets arg0, Word arg1, Word arg2, int arg3) {
    }
}
