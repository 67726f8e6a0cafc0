// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.meta;

public abstract class HostedClass extends HostedType {

    protected HostedClass(HostedUniverse universe, com.oracle.graal.pointsto.meta.AnalysisType wrapped, int typeID) {
        super(universe, wrapped, typeID);
    }

    @Override
    public String toJavaName(boolean qualified) {
        return wrapped.toJavaName(qualified);
    }

    public String toJavaName() {
        return toJavaName(true);
    }
}
