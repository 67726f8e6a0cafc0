/*
 * Identity ObjectInliningWrapper that c caches when no generated wrapper exists; wrap and unwrap
 * return their argument unchanged.
 */
package com.oracle.svm.enterprise.microservices.micronaut;

import com.oracle.svm.enterprise.microservices.ObjectInliningWrapper;

public class NopObjectInliningWrapper implements ObjectInliningWrapper {

    @Override
    public Object wrap(Object o) {
        return o;
    }

    @Override
    public Object unwrap(Object o) {
        return o;
    }
}
