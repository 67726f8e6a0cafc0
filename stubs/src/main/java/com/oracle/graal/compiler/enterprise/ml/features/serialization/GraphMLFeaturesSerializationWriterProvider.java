// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.features.serialization;

public class GraphMLFeaturesSerializationWriterProvider {
    private final org.graalvm.collections.EconomicMap<String, Object> values = org.graalvm.collections.EconomicMap.create();

    /** Keeps the value to be written under the key. */
    public void write(String key, Object value) {
        values.put(key, value);
    }

    public org.graalvm.collections.UnmodifiableEconomicMap<String, Object> getValues() {
        return values;
    }
}
