// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common;

import jdk.graal.compiler.graph.Node;

public class Fields {
    public Object get(Node arg0, int arg1) { return null; }
}
