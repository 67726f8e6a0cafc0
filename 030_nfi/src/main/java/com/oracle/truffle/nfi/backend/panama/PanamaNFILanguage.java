package com.oracle.truffle.nfi.backend.panama;

import com.oracle.truffle.api.Assumption;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.utilities.AlwaysValidAssumption;

import java.lang.foreign.Arena;

/**
 * The language of the native backend on the Java foreign function API. Its context is the arena
 * that keeps the loaded libraries and the strings passed to native alive.
 */
final class PanamaNFILanguage extends TruffleLanguage<Arena> {

    /**
     * A shared arena, so memory allocated in it can be used from any thread of the context.
     */
    @Override
    protected Arena createContext(Env env) {
        return Arena.ofShared();
    }

    /**
     * Closing frees everything allocated in the arena; its segments cannot be accessed afterwards.
     */
    @Override
    protected void disposeContext(Arena context) {
        context.close();
    }

    /** Each language instance has one context, so a closure may keep the function it calls. */
    static Assumption getSingleContextAssumption() {
        return AlwaysValidAssumption.INSTANCE;
    }
}
