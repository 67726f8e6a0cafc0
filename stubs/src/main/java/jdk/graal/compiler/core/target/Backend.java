// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.target;

import jdk.graal.compiler.core.common.LIRKind;
import jdk.graal.compiler.phases.util.Providers;
import jdk.vm.ci.code.ValueKindFactory;
import jdk.vm.ci.meta.JavaKind;

/** The compiler's back end for a target: its providers, and the kinds of values on the target. */
public abstract class Backend implements ValueKindFactory<LIRKind> {

    public abstract Providers getProviders();

    @Override
    public LIRKind getValueKind(JavaKind javaKind) {
        return LIRKind.value(getProviders().getCodeCache().getTarget().arch.getPlatformKind(javaKind));
    }
}
