package com.oracle.truffle.nfi;

/** What building a signature works with: the backend that the signature is for. */
final class API {

    /**
     * Held as a plain Object, as the backend gives it.
     */
    final Object backend;

    API(Object backend) {
        this.backend = backend;
    }
}
