/*
 * Package-private strategy for visiting the references held by a single object.
 */
package com.oracle.svm.enterprise.core.auximage;

interface ObjectReferencesWalker {
    void walkReferencesOf(Object obj, ObjectReferencesWalkerVisitor visitor);
}
