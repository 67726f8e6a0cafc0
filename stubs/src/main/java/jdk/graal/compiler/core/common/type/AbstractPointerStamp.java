// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common.type;

/** The stamp of a pointer, which may be known to be non-null. */
public class AbstractPointerStamp extends Stamp {
    public boolean nonNull() {
        return false;
    }
}
