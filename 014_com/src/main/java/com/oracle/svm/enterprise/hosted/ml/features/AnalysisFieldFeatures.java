/*
 * Turns one analysed field into a feature record for graph machine learning. The constructor reads
 * the field's modifier bits into 0/1 number features and wraps the field itself in a signature
 * feature. The @GraphMLFeatureOrder indices give each feature's position. JSON output is delegated
 * to the base class's toJsonUtil, which also writes the extra fields named in
 * getSerializableNonFeatures. Field records never report themselves as labeled.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatureOrder;
import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.serialization.GraphMLFeaturesSerializationWriterProvider;
import com.oracle.graal.pointsto.meta.AnalysisField;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import org.graalvm.collections.EconomicMap;

public class AnalysisFieldFeatures extends GraphMLFeatures {

    /*
     * Features
     */
    @GraphMLFeatureOrder(index = 1)
    private final GraphMLNumberFeature isPublic;

    @GraphMLFeatureOrder(index = 2)
    private final GraphMLNumberFeature isProtected;

    @GraphMLFeatureOrder(index = 3)
    private final GraphMLNumberFeature isPrivate;

    @GraphMLFeatureOrder(index = 4)
    private final GraphMLNumberFeature isStatic;

    @GraphMLFeatureOrder(index = 5)
    private final GraphMLNumberFeature isFinal;

    @GraphMLFeatureOrder(index = 6)
    private final GraphMLNumberFeature isTransient;

    @GraphMLFeatureOrder(index = 7)
    private final GraphMLNumberFeature isVolatile;

    @GraphMLFeatureOrder(index = 8)
    private final GraphMLFieldSignatureFeature signature;

    /*
     * Data required to build the features
     */
    private static final List<Field> orderedFeatures = getOrderedFeaturesFields(AnalysisFieldFeatures.class);

    /**
     * Built per instance from this class and the signature feature type, whereas orderedFeatures
     * is computed once and shared by the class.
     */
    private final List<Field> orderedEncoderFeatures = getEncoderFeatureFields(AnalysisFieldFeatures.class, List.of(GraphMLFieldSignatureFeature.class));

    public AnalysisFieldFeatures(AnalysisField f) {
        // Each flag maps to 1 or 0: for a public static final field, isPublic, isStatic and
        // isFinal are 1 and the other four are 0.
        int modifier = f.getModifiers();
        this.isPublic = new GraphMLNumberFeature(Modifier.isPublic(modifier) ? 1 : 0);
        this.isProtected = new GraphMLNumberFeature(Modifier.isProtected(modifier) ? 1 : 0);
        this.isPrivate = new GraphMLNumberFeature(Modifier.isPrivate(modifier) ? 1 : 0);
        this.isStatic = new GraphMLNumberFeature(Modifier.isStatic(modifier) ? 1 : 0);
        this.isFinal = new GraphMLNumberFeature(Modifier.isFinal(modifier) ? 1 : 0);
        this.isTransient = new GraphMLNumberFeature(Modifier.isTransient(modifier) ? 1 : 0);
        this.isVolatile = new GraphMLNumberFeature(Modifier.isVolatile(modifier) ? 1 : 0);
        this.signature = new GraphMLFieldSignatureFeature(f);
    }

    /**
     * Always false, so a field record never counts as labeled.
     */
    public boolean labeled() {
        return false;
    }

    @Override
    public List<Float> toModel(EconomicMap<String, List<String>> encoders) {
        return null;
    }

    public void toJson(GraphMLFeaturesSerializationWriterProvider provider) {
        super.toJsonUtil(AnalysisFieldFeatures.class, provider);
    }

    /**
     * Fields are looked up by name, so renaming orderedFeatures or orderedEncoderFeatures requires
     * updating these strings.
     */
    protected List<Field> getSerializableNonFeatures() {
        return super.getFieldsByName(AnalysisFieldFeatures.class, List.of("orderedFeatures", "orderedEncoderFeatures"));
    }

}
