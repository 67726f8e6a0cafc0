// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.code;

import java.util.Objects;

import jdk.vm.ci.code.site.Reference;

/** A reference of compiled code to a piece of data of the image, through its address in memory. */
public class CGlobalDataIndirectReference extends Reference {
    private final CGlobalDataInfo dataInfo;

    public CGlobalDataIndirectReference(CGlobalDataInfo dataInfo) {
        this.dataInfo = dataInfo;
    }

    public CGlobalDataInfo getDataInfo() {
        return dataInfo;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(dataInfo);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CGlobalDataIndirectReference other && Objects.equals(dataInfo, other.dataInfo);
    }
}
