/*
 * Declares an empty interface with no methods, usable only as a type tag.
 */
package com.oracle.svm.enterprise.hosted;

public interface EnterpriseMarker {

}
