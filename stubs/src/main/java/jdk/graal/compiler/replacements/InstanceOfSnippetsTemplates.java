// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements;

public class InstanceOfSnippetsTemplates {
    public static class InstanceOfUsageReplacer {
    }
}
