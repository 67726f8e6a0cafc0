// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.type;

public class NarrowOopStamp extends jdk.graal.compiler.core.common.type.AbstractObjectStamp {

    public Object getEncoding() {
        return null;
    }
}
