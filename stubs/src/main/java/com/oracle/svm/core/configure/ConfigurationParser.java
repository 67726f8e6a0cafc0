// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.configure;

import java.net.URI;

import org.graalvm.collections.EconomicMap;

import jdk.graal.compiler.util.json.JsonParserException;

/** Reads one kind of configuration document, parsed as JSON (objects as EconomicMaps). */
public abstract class ConfigurationParser {
    protected final boolean strictConfiguration;

    protected ConfigurationParser(boolean strictConfiguration) {
        this.strictConfiguration = strictConfiguration;
    }

    /** Registers what the parsed document {@code json}, read from {@code origin}, holds. */
    public abstract void parseAndRegister(Object json, URI origin);

    @SuppressWarnings("unchecked")
    protected static EconomicMap<String, Object> asMap(Object data, String errorMessage) {
        if (data instanceof EconomicMap) {
            return (EconomicMap<String, Object>) data;
        }
        throw new JsonParserException(errorMessage);
    }
}
