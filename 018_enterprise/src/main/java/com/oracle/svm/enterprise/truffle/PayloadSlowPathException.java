/*
 * Slow-path exception that carries an arbitrary object, which catching code reads through the
 * payload field.
 */
package com.oracle.svm.enterprise.truffle;

import com.oracle.truffle.api.nodes.SlowPathException;

/**
 * Slow-path exception that carries a payload object.
 */
final class PayloadSlowPathException extends SlowPathException {
    private static final long serialVersionUID = 8388271228226754748L;

    final Object payload;

    PayloadSlowPathException(Object payload) {
        this.payload = payload;
    }
}
