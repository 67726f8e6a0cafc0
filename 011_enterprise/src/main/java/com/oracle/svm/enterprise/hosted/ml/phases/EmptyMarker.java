/*
 * Declares a package-private class with no fields, methods or behavior.
 */
package com.oracle.svm.enterprise.hosted.ml.phases;

class EmptyMarker {

}
