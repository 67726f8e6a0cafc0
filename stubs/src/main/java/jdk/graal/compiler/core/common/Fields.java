// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common;

import jdk.graal.compiler.graph.Node;

public class Fields {
    public int getCount() { return 0; }
    public Object get(Node arg0, int arg1) { return null; }
    public void putObjectChecked(Node arg0, int arg1, Object arg2) {}
}
