// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.hosted;

/** Gives the value a field has in the image, in place of the value it has in the builder. */
public interface FieldValueTransformer {
    Object transform(Object receiver, Object originalValue);
}
