// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.graph;


/** The description of a class of nodes. */
public final class NodeClass<T> {
    private final Class<T> clazz;

    private NodeClass(Class<T> clazz) {
        this.clazz = clazz;
    }

    /**
     * Keeps only the class; the compiler's also reads the node's edge fields.
     */
    public static <T> NodeClass<T> create(Class<T> clazz) {
        return new NodeClass<>(clazz);
    }

    public Class<T> getJavaClass() {
        return clazz;
    }
}
