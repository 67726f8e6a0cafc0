/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.oracle.svm.enterprise.hosted.ml.phases;

class VoidState {
}
