// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.extended;

import jdk.graal.compiler.nodes.FixedNode;

public class PublishWritesNode {

    public void setNext(FixedNode arg0) {
    }
}
