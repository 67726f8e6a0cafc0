/*
 * Declares an empty public class with no fields or methods.
 */
package com.oracle.svm.jdktools;

public class JdkToolsMarker {
}
