// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.lowering;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.nodes.spi.LoweringProvider;

/** A lowering that can emit vector operations, of the sizes the target offers. */
public abstract class VectorLoweringProvider implements LoweringProvider {
    public abstract VectorSizes getVectorSizes();

    /** How many elements of a stamp fit into one vector register of the target. */
    public interface VectorSizes {
        int vectorLengthFor(Stamp elementStamp);
    }
}
