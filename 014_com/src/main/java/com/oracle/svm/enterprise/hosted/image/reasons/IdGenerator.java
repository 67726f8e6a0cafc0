/*
 * Supplies reason ids; newly created reasons assert that each id it returns is negative.
 */
package com.oracle.svm.enterprise.hosted.image.reasons;

@FunctionalInterface
public interface IdGenerator {
    long nextId();
}
