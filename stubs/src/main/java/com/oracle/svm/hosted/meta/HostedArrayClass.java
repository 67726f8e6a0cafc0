// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.meta;

/** An array type of the image. */
public class HostedArrayClass extends HostedClass {

    public HostedArrayClass(HostedUniverse universe, com.oracle.graal.pointsto.meta.AnalysisType wrapped, int typeID) {
        super(universe, wrapped, typeID);
    }

    @Override
    public HostedType getBaseType() {
        return getComponentType().getBaseType();
    }
}
