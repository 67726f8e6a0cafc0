// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.image;

import com.oracle.svm.hosted.meta.HostedConstantReflectionProvider;
import com.oracle.svm.hosted.meta.HostedField;
import com.oracle.svm.hosted.meta.HostedMetaAccess;
import jdk.graal.compiler.code.CompilationResult;
import jdk.vm.ci.code.BytecodePosition;

public class ImageHeapReasonSupport {

    public Object description(String reason) {
        return null;
    }

    public Object internedStringsTable() {
        return null;
    }

    public Object fillerObject() {
        return null;
    }

    public Object staticObjectFields() {
        return null;
    }

    public Object dataSection() {
        return null;
    }

    public Object staticPrimitiveFields() {
        return null;
    }

    public Object resource() {
        return null;
    }

    public Object arrayAccess(Object arrayReason, int index) {
        return null;
    }

    public Object fieldAccess(Object reason, HostedField field) {
        return null;
    }

    public Object compilation(CompilationResult compilation) {
        return null;
    }

    public Object staticField(HostedField field) {
        return null;
    }

    public Object bytecodePosition(BytecodePosition bytecodePosition) {
        return null;
    }

    public Object objectInclusionReason(NativeImageHeap.ObjectInfo info, Object parentReason, HostedMetaAccess hMetaAccess, HostedConstantReflectionProvider hConstantReflection) {
        return null;
    }

    public Object reasonForInfo(NativeImageHeap.ObjectInfo info) {
        return null;
    }

    public boolean isMethod(Object reason) {
        return false;
    }

    public boolean isDescription(Object reason) {
        return false;
    }

    public boolean isStaticField(Object reason) {
        return false;
    }

    public boolean isObject(Object reason) {
        return false;
    }

    public boolean isFillerObject(NativeImageHeap.ObjectInfo info) {
        return false;
    }

    public boolean isInternedStringsTable(NativeImageHeap.ObjectInfo info) {
        return false;
    }

    public NativeImageHeap.ObjectInfo getObject(Object reason) {
        return null;
    }

    public HostedField getStaticField(Object reason) {
        return null;
    }

    public String getMethod(Object reason) {
        return null;
    }

    public String getDescription(Object reason) {
        return null;
    }

    public String kind(Object reason) {
        return null;
    }

    public String value(Object r) {
        return null;
    }

    public StringBuilder fillReasonStack(StringBuilder msg, Object r) {
        return null;
    }

    /** The reasons the builder itself has to put objects in the image heap. */
    public enum HeapInclusionReason {
        InternedStringsTable,
        FillerObject,
        StaticObjectFields,
        DataSection,
        StaticPrimitiveFields,
        Resource
    }

    /** The error for a reason that is not of the expected class. */
    protected static RuntimeException unexpectedReason(Object reason, Class<?> expected) {
        return new IllegalArgumentException("Unexpected reason " + reason + ", expected a " + expected.getSimpleName());
    }
}
