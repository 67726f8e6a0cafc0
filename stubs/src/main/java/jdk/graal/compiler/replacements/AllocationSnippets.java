// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements;

public class AllocationSnippets {

    public static class FillContent {
    }

    public static class AllocationProfilingData {
    }
}
