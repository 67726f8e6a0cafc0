// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements;

public class DefaultJavaLoweringProvider {

    protected jdk.vm.ci.meta.MetaAccessProvider metaAccess;

    public jdk.vm.ci.meta.MetaAccessProvider getMetaAccess() {
        return metaAccess;
    }

    /** Lowers the load to a read of the element's address; only the compiler can. */
    public void lowerLoadIndexedNode(jdk.graal.compiler.nodes.java.LoadIndexedNode load, jdk.graal.compiler.nodes.spi.LoweringTool tool) {
    }

    /** Lowers the load with the array's elements starting at the given offset; only the compiler can. */
    public void lowerLoadIndexedNode(jdk.graal.compiler.nodes.java.LoadIndexedNode load, jdk.graal.compiler.nodes.spi.LoweringTool tool, int arrayBaseOffset) {
    }

    /**
     * Does nothing in this stub; the compiler lowers the store to a write of the element's
     * address.
     */
    public void lowerStoreIndexedNode(jdk.graal.compiler.nodes.java.StoreIndexedNode store, jdk.graal.compiler.nodes.spi.LoweringTool tool) {
    }

    public void lowerStoreIndexedNode(jdk.graal.compiler.nodes.java.StoreIndexedNode store, jdk.graal.compiler.nodes.spi.LoweringTool tool, int arrayBaseOffset) {
    }

    /** The address of the element at the index, the elements starting at the offset. */
    public jdk.graal.compiler.nodes.memory.address.AddressNode createArrayAddress(jdk.graal.compiler.nodes.StructuredGraph graph, jdk.graal.compiler.nodes.ValueNode array, int arrayBaseOffset,
                    jdk.vm.ci.meta.JavaKind elementKind, jdk.graal.compiler.nodes.ValueNode index) {
        throw new UnsupportedOperationException("addresses are built by the compiler");
    }
}
