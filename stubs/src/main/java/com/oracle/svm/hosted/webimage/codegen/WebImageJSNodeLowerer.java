// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.codegen;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.ValueNode;

/** Writes the JavaScript of graph nodes; which node becomes what is the back end's. */
public class WebImageJSNodeLowerer {
    protected final JSCodeGenTool codeGenTool;

    public WebImageJSNodeLowerer(JSCodeGenTool codeGenTool) {
        this.codeGenTool = codeGenTool;
        codeGenTool.nodeLowerer = this;
    }

    public void lowerValue(ValueNode node) {
        dispatch(node);
    }

    protected void dispatch(Node node) {
        throw new UnsupportedOperationException("only the web back end lowers " + node);
    }
}
