/*
 * Substitutes ArrayList's collection constructor. It reads the aliased elementData and size fields
 * of a source ArrayList directly instead of going through toArray.
 */
package com.oracle.svm.enterprise.core.jdk;

import com.oracle.svm.core.annotate.Alias;
import com.oracle.svm.core.annotate.RecomputeFieldValue;
import com.oracle.svm.core.annotate.Substitute;
import com.oracle.svm.core.annotate.TargetClass;
import com.oracle.svm.shared.util.SubstrateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

@TargetClass(java.util.ArrayList.class)
public final class Target_java_util_ArrayList {

    @Alias @RecomputeFieldValue(kind = RecomputeFieldValue.Kind.None, isFinal = true)//
    private static Object[] EMPTY_ELEMENTDATA;

    @Alias//
    Object[] elementData;

    @Alias//
    private int size;

    // Checkstyle: stop

    @Substitute
    public Target_java_util_ArrayList(Collection<?> c) {
        // An exact class match is required, so any subclass of ArrayList takes the toArray path
        // below.
        if (c.getClass() == java.util.ArrayList.class) {
            Target_java_util_ArrayList al = SubstrateUtil.cast(c, Target_java_util_ArrayList.class);
            size = al.size;
            if (size != 0) {
                // Copies only the first size slots. A source with capacity 10 holding 3 elements
                // yields a backing array of length 3.
                elementData = Arrays.copyOf((al.elementData), al.size);
            } else {
                // Empty sources share the single EMPTY_ELEMENTDATA array instead of allocating a
                // new one.
                elementData = EMPTY_ELEMENTDATA;
            }
        } else {
            Object[] a = c.toArray();
            size = a.length;

            if (size != 0) {
                // Passing Object[].class makes the backing array an Object[] even when toArray
                // returned a narrower type such as String[].
                elementData = Arrays.copyOf(a, size, Object[].class);
            } else {
                elementData = EMPTY_ELEMENTDATA;
            }
        }
    }

    // Checkstyle: resume

}
