/*
 * Lets an object hand out its ObjectAccessInstrumentation through one accessor.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.instrument;

public interface HasObjectAccessInstrumentation {

    ObjectAccessInstrumentation objectAccessInstrumentation();
}
