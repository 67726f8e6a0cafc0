// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api;

import com.oracle.truffle.api.nodes.Node;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A language implementation. This stand-in hosts one instance per language class (the last one
 * created) with one context, created on first use, in place of an engine.
 */
public abstract class TruffleLanguage<C> {

    private static final Map<Class<?>, TruffleLanguage<?>> INSTANCES = new ConcurrentHashMap<>();

    private volatile C context;

    protected TruffleLanguage() {
        INSTANCES.put(getClass(), this);
    }

    protected abstract C createContext(Env env);

    /** Called when a context is closed; this stand-in never closes one. */
    protected void disposeContext(@SuppressWarnings("unused") C context) {
    }

    final C context() {
        C c = context;
        if (c == null) {
            synchronized (this) {
                c = context;
                if (c == null) {
                    context = c = createContext(new Env());
                }
            }
        }
        return c;
    }

    static <L extends TruffleLanguage<?>> L instance(Class<L> languageClass) {
        TruffleLanguage<?> language = INSTANCES.get(languageClass);
        if (language == null) {
            throw new IllegalStateException("No instance of " + languageClass.getName() + " is entered.");
        }
        return languageClass.cast(language);
    }

    /** The environment a context is created in. */
    public static final class Env {

        Env() {
        }
    }

    /** Gives the language instance of a class. */
    public abstract static class LanguageReference<L extends TruffleLanguage<?>> {

        protected LanguageReference() {
        }

        public abstract L get();

        public final L get(@SuppressWarnings("unused") Node node) {
            return get();
        }

        public static <T extends TruffleLanguage<?>> LanguageReference<T> create(Class<T> languageClass) {
            return new LanguageReference<>() {
                @Override
                public T get() {
                    return instance(languageClass);
                }
            };
        }
    }

    /** Gives the context of a language. */
    public abstract static class ContextReference<C> {

        protected ContextReference() {
        }

        public abstract C get();

        public final C get(@SuppressWarnings("unused") Node node) {
            return get();
        }

        @SuppressWarnings("unchecked")
        public static <T extends TruffleLanguage<C>, C> ContextReference<C> create(Class<T> languageClass) {
            return new ContextReference<>() {
                @Override
                public C get() {
                    return instance(languageClass).context();
                }
            };
        }
    }
}
