// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.java;

import jdk.graal.compiler.nodes.PiNode;

import jdk.graal.compiler.nodes.ValueNode;

public class ArrayLengthNode {
    public ArrayLengthNode(PiNode arg0) {
    }


    public static int arrayLength(Object arg0) {
        return 0;
    }

    public static Object create(Object arg0, Object arg1) {
        return null;
    }
}
