// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.meta;

/** A class of the image whose objects are instances (not arrays). */
public class HostedInstanceClass extends HostedClass {

    public HostedInstanceClass(HostedUniverse universe, com.oracle.graal.pointsto.meta.AnalysisType wrapped, int typeID) {
        super(universe, wrapped, typeID);
    }

    @Override
    public HostedType getBaseType() {
        return this;
    }

    /** The size of an instance, as the builder's JVM lays it out. */
    public int getInstanceSize() {
        // HotSpot's instance size, not the size from the image layout that the builder gives.
        return Math.abs(((jdk.vm.ci.hotspot.HotSpotResolvedObjectType) wrapped.getWrapped()).instanceSize());
    }

    /** The type of the elements this class holds: for an instance class, the class itself. */
    public HostedType getElementalType() {
        return getBaseType();
    }
}
