// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.match;

import java.util.List;

import org.graalvm.collections.EconomicMap;

import jdk.graal.compiler.core.gen.NodeMatchRules;
import jdk.graal.compiler.graph.Node;

/** The match rules of the classes that declare them. */
public final class MatchRuleRegistry {
    private MatchRuleRegistry() {
    }

    /** The statements of the class's rules, by the node class they start at; the stand-ins declare none. */
    public static EconomicMap<Class<? extends Node>, List<MatchStatement>> createRules(Class<? extends NodeMatchRules> rulesClass) {
        return EconomicMap.create();
    }
}
