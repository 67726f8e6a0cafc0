// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements;

import jdk.graal.compiler.nodes.ValueNode;

public class InstanceOfSnippetsTemplates {
    /** The values an instanceof's usages take when the check holds and when it fails. */
    public static class InstanceOfUsageReplacer {
        public final ValueNode trueValue;
        public final ValueNode falseValue;

        public InstanceOfUsageReplacer(ValueNode trueValue, ValueNode falseValue) {
            this.trueValue = trueValue;
            this.falseValue = falseValue;
        }
    }
}
