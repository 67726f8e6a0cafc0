// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements;

public class SnippetCounter {
    private long value;

    /** Counts one more. */
    public void inc() {
        value++;
    }

    /** A group of counters; a factory makes the groups a snippet template counts in. */
    public static class Group {
        public interface Factory {
            Group createSnippetCounterGroup(String name);
        }

        /** Counts nothing. */
        public static final Factory NullFactory = name -> null;
    }
}
