// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.word;

public class WordCastNode {

    public Object getInput() {
        return null;
    }
}
