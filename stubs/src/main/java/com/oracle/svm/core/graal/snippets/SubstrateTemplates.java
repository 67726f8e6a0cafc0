// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.snippets;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.SnippetTemplate;

/** The snippets of a class and the templates made from them. */
public class SubstrateTemplates {
    private final OptionValues options;
    private final Providers providers;

    protected SubstrateTemplates(OptionValues options, Providers providers) {
        this.options = options;
        this.providers = providers;
    }

    /**
     * The killed locations are dropped here; the image builder's form records them in the snippet
     * info.
     */
    protected SnippetTemplate.SnippetInfo snippet(Providers snippetProviders, Class<?> declaringClass, String methodName, org.graalvm.word.LocationIdentity... killedLocations) {
        return snippet(snippetProviders, declaringClass, methodName);
    }

    protected SnippetTemplate.SnippetInfo snippet(Providers snippetProviders, Class<?> declaringClass, String methodName) {
        return new SnippetTemplate.SnippetInfo(declaringClass, methodName);
    }

    /** The template of the snippet the arguments name; only the compiler can make one. */
    protected SnippetTemplate template(LoweringTool tool, Node node, SnippetTemplate.Arguments args) {
        throw new UnsupportedOperationException("snippet templates are made by the compiler");
    }
}
