// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.spi;

import jdk.vm.ci.meta.MetaAccessProvider;

/** What lowering needs from the compiler. */
public interface LoweringTool extends CoreProviders {
    /** The phase of the compilation in which lowering runs. */
    interface LoweringStage {
    }

    enum StandardLoweringStage implements LoweringStage {
        HIGH_TIER,
        MID_TIER,
        LOW_TIER
    }

    LoweringProvider getLowerer();

    LoweringStage getLoweringStage();

    MetaAccessProvider getMetaAccess();

    default Object getStampProvider() {
        return null;
    }

}
