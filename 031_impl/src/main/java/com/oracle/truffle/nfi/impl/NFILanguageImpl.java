package com.oracle.truffle.nfi.impl;

import com.oracle.truffle.api.TruffleLanguage;

/** The language of the libffi backend; its context holds the backend's closures. */
final class NFILanguageImpl extends TruffleLanguage<NFIContext> {

    /**
     * Each call makes a fresh NFIContext, so no two contexts share closures.
     */
    @Override
    protected NFIContext createContext(Env env) {
        return new NFIContext();
    }
}
