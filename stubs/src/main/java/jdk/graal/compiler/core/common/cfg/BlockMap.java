// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common.cfg;

import java.util.IdentityHashMap;
import java.util.Map;

/** A value for each block of a control flow graph. */
public class BlockMap<T> {
    private final Map<jdk.graal.compiler.nodes.cfg.HIRBlock, T> values = new IdentityHashMap<>();

    public BlockMap(jdk.graal.compiler.nodes.cfg.ControlFlowGraph cfg) {
    }

    public T get(jdk.graal.compiler.nodes.cfg.HIRBlock block) {
        return values.get(block);
    }

    public void put(jdk.graal.compiler.nodes.cfg.HIRBlock block, T value) {
        values.put(block, value);
    }
}
