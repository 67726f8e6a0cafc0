// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.features;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.oracle.graal.compiler.enterprise.ml.features.serialization.GraphMLFeaturesSerializationWriterProvider;
import org.graalvm.collections.EconomicMap;

public class GraphMLFeatures {

    /** The values the model reads, in the order of the features; subclasses list their features. */
    public List<Float> toModel(EconomicMap<String, List<String>> encoders) {
        return getOrderedMLCompilationFeatureValues(getOrderedFeaturesFields(getClass()), encoders);
    }

    /** The feature fields of the class, in the order their {@link GraphMLFeatureOrder} gives. */
    protected static List<Field> getOrderedFeaturesFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(GraphMLFeatureOrder.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        fields.sort(Comparator.comparingInt(f -> f.getAnnotation(GraphMLFeatureOrder.class).index()));
        return fields;
    }

    /** The feature fields of the class whose features are of one of the kinds, which need encoders. */
    protected static List<Field> getEncoderFeatureFields(Class<?> clazz, List<? extends Class<?>> featureKinds) {
        List<Field> fields = new ArrayList<>();
        for (Field field : getOrderedFeaturesFields(clazz)) {
            if (featureKinds.stream().anyMatch(kind -> kind.isAssignableFrom(field.getType()))) {
                fields.add(field);
            }
        }
        return fields;
    }

    /** The values of the features in the fields, each encoded with the categories its field name has. */
    protected List<Float> getOrderedMLCompilationFeatureValues(List<Field> orderedFields, EconomicMap<String, List<String>> encoders) {
        List<Float> values = new ArrayList<>();
        for (Field field : orderedFields) {
            GraphMLFeature<?> feature = (GraphMLFeature<?>) readField(field);
            if (feature != null) {
                feature.addToFeatureList(values, encoders == null ? null : encoders.get(field.getName()));
            }
        }
        return values;
    }

    /** The fields of the class with the names, in the order of the names. */
    protected List<Field> getFieldsByName(Class<?> clazz, List<String> names) {
        List<Field> fields = new ArrayList<>();
        for (String name : names) {
            try {
                Field field = clazz.getDeclaredField(name);
                field.setAccessible(true);
                fields.add(field);
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException(clazz.getName() + " has no field " + name, e);
            }
        }
        return fields;
    }

    /** The fields written beside the features; none unless a subclass names them. */
    protected List<Field> getSerializableNonFeatures() {
        return List.of();
    }

    /** Writes the features of the class and the fields written beside them, each under its field's name. */
    protected void toJsonUtil(Class<?> clazz, GraphMLFeaturesSerializationWriterProvider writer) {
        for (Field field : getOrderedFeaturesFields(clazz)) {
            Object feature = readField(field);
            writer.write(field.getName(), feature instanceof GraphMLFeature<?> f ? f.getValue() : feature);
        }
        for (Field field : getSerializableNonFeatures()) {
            writer.write(field.getName(), readField(field));
        }
    }

    private Object readField(Field field) {
        try {
            field.setAccessible(true);
            return field.get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
