// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import java.util.ArrayList;
import java.util.List;

import jdk.graal.compiler.core.common.type.TypeReference;
import jdk.vm.ci.meta.Assumptions;
import jdk.vm.ci.meta.JavaTypeProfile;
import jdk.vm.ci.meta.ResolvedJavaType;

/** The types a profile saw most at a type check, each with the outcome the check has for it. */
public class TypeCheckHints {
    /** A profiled type and whether it passes the check. */
    public static final class Hint {
        public final ResolvedJavaType type;
        public final boolean positive;

        Hint(ResolvedJavaType type, boolean positive) {
            this.type = type;
            this.positive = positive;
        }
    }

    /** The hints, most frequent first. */
    public final Hint[] hints;

    /**
     * Takes from {@code profile} at most {@code maxHints} types seen with at least
     * {@code minHintHitProbability}, in the profile's order.
     */
    public TypeCheckHints(TypeReference targetType, JavaTypeProfile profile, Assumptions assumptions, double minHintHitProbability, int maxHints) {
        List<Hint> list = new ArrayList<>();
        if (targetType != null && profile != null) {
            for (JavaTypeProfile.ProfiledType ptype : profile.getTypes()) {
                if (list.size() >= maxHints) {
                    break;
                }
                if (ptype.getProbability() >= minHintHitProbability) {
                    list.add(new Hint(ptype.getType(), targetType.getType().isAssignableFrom(ptype.getType())));
                }
            }
        }
        hints = list.toArray(new Hint[0]);
    }
}
