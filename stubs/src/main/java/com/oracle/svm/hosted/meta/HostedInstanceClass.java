// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.meta;

/** A class of the image whose objects are instances (not arrays). */
public abstract class HostedInstanceClass extends HostedClass {

    /** The type of the elements this class holds: for an instance class, the class itself. */
    public HostedType getElementalType() {
        return getBaseType();
    }
}
