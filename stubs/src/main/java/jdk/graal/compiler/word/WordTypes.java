// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.word;

public class WordTypes {

    public Object asKind(Object arg0) {
        return null;
    }
}
