// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.extended;

import jdk.graal.compiler.nodes.java.NewArrayNode;

import jdk.graal.compiler.nodes.FixedNode;

public class PublishWritesNode {
    public PublishWritesNode(NewArrayNode arg0) {
    }


    public void setNext(FixedNode arg0) {
    }
}
