// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.word;

/** Reads and writes of the fields of objects, with the collector's barriers; the host's VM has its own. */
public class BarrieredAccess {
    /** The object that the field at that offset of the object holds. */
    @SuppressWarnings("removal")
    public static Object readObject(Object arg0, int arg1) {
        return jdk.graal.compiler.serviceprovider.GraalUnsafeAccess.getUnsafe().getObject(arg0, (long) arg1);
    }
}
