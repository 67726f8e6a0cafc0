// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.serviceprovider;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

public final class GraalUnsafeAccess {
    private GraalUnsafeAccess() {
    }

    public static Unsafe getUnsafe() {
        try {
            Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            return (Unsafe) theUnsafe.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
