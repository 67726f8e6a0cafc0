// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.api.replacements;

import jdk.vm.ci.meta.JavaConstant;

/** Turns objects of the builder into constants of the compiler and back; the compiler implements it. */
public interface SnippetReflectionProvider {
    JavaConstant forObject(Object object);

    <T> T asObject(Class<T> type, JavaConstant constant);

    /**
     * The header of a new object of the hub as it is written by a TLAB allocation, as a constant
     * node of the graph; null when the header is only known at run time.
     */
    default jdk.graal.compiler.nodes.ValueNode forTLABObjectHeader(Object hub, jdk.graal.compiler.nodes.StructuredGraph graph) {
        return null;
    }
}
