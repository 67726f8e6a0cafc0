/*
 * Collects, during image setup, the fields and field types the user marked for object inlining,
 * and answers membership queries about them for later stages. duringSetup parses every configured
 * file and resource into maps keyed by class name. It then resolves those names through the image
 * class loader to original JVMCI fields and types and fills the instance sets. Only after that
 * does it publish the feature as the static instance. Queries accept hosted, analysis or original
 * fields and unwrap them first, because the sets hold only original fields.
 */
package com.oracle.svm.enterprise.hosted.objectinlining;

import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.core.configure.ConfigurationFiles;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.LocatableMultiOptionValue;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.ImageClassLoader;
import com.oracle.svm.hosted.config.ConfigurationParserUtils;
import com.oracle.svm.hosted.meta.HostedField;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jdk.vm.ci.meta.JavaType;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.nativeimage.hosted.Feature;

@AutomaticFeature
public class ObjectInliningFeature implements Feature {
    /**
     * Null until duringSetup has finished; getInstance returns whatever was last published here.
     */
    protected static ObjectInliningFeature instance;
    /**
     * Multi-valued hosted options naming configuration files and class-path resources; both are
     * passed to the common configuration parser together with the name
     * object-inlining-config.json.
     */
    public static class Options {
        public static final HostedOptionKey<LocatableMultiOptionValue.Strings> ObjectInliningConfigurationFiles = new HostedOptionKey<>(new LocatableMultiOptionValue.Strings());
        public static final HostedOptionKey<LocatableMultiOptionValue.Strings> ObjectInliningConfigurationResources = new HostedOptionKey<>(new LocatableMultiOptionValue.Strings());
    }

    /*
     * Field sets that keep track of what kind of field is selected for inlining.
     */
    private Set<ResolvedJavaField> valueGraphFields = new HashSet<>();
    private Set<ResolvedJavaField> valueFields = new HashSet<>();
    private Set<ResolvedJavaField> mutableValueGraphFields = new HashSet<>();
    private Set<ResolvedJavaField> mutableValueFields = new HashSet<>();
    /**
     * Each resolved type maps to the scope strings from its configuration entry; only the scopes
     * in valueFieldTypes are evaluated, by hasValueFieldType.
     */
    private Map<ResolvedJavaType, ArrayList<String>> valueGraphTypes = new HashMap<>();
    private Map<ResolvedJavaType, ArrayList<String>> valueFieldTypes = new HashMap<>();

    public static ObjectInliningFeature getInstance() {
        return instance;
    }

    /**
     * Must run after the sets and maps are filled, so that no caller of getInstance sees them
     * empty.
     */
    protected void createInstance() {
        // The stored instance is the feature object the framework created, whose sets are
        // filled in duringSetup.
        instance = this;
    }

    /**
     * Resolves each class name and field name to the original JVMCI field through the wrapped meta
     * access, so the set members match what unwrapField produces. Only fields declared directly in
     * the named class are found, not inherited ones. A missing field aborts the build with a user
     * error naming the class and the field.
     */
    private static Set<ResolvedJavaField> loadInlinedFields(ImageClassLoader classLoader, AnalysisMetaAccess metaAccess,
                                                            Map<String, ArrayList<String>> inlinedFieldNamesByClass) {
        Set<ResolvedJavaField> inlinedFields = new HashSet<>();
        for (Map.Entry<String, ArrayList<String>> entry : inlinedFieldNamesByClass.entrySet()) {
            for (String fieldName : entry.getValue()) {
                try {
                    Field inlinedField = classLoader.findClassOrFail(entry.getKey()).getDeclaredField(fieldName);
                    inlinedFields.add(metaAccess.getWrapped().lookupJavaField(inlinedField));
                } catch (NoSuchFieldException | SecurityException e) {
                    UserError.abort("Field %s.%s marked for inlining could not be found.", entry.getKey(), fieldName);
                }
            }
        }
        return inlinedFields;
    }

    /**
     * Resolves each class name to its original JVMCI type and keeps the scope list unchanged as
     * the value; a later entry for the same type replaces the earlier one's scopes.
     */
    private static Map<ResolvedJavaType, ArrayList<String>> loadInlinedTypes(ImageClassLoader classLoader, AnalysisMetaAccess metaAccess,
                                                                             Map<String, ArrayList<String>> inlinedFieldTypes) {
        Map<ResolvedJavaType, ArrayList<String>> fieldScopesByType = new HashMap<>();
        for (Map.Entry<String, ArrayList<String>> entry : inlinedFieldTypes.entrySet()) {
            try {
                Class<?> inlinedClass = classLoader.findClassOrFail(entry.getKey());
                fieldScopesByType.put(metaAccess.getWrapped().lookupJavaType(inlinedClass), entry.getValue());
            } catch (SecurityException e) {
                UserError.abort("Type %s (scope %s) marked for inlining could not be found.", entry.getKey(), entry.getValue());
            }
        }
        return fieldScopesByType;
    }

    @Override
    public void duringSetup(DuringSetupAccess access) {
        FeatureImpl.DuringSetupAccessImpl impl = (FeatureImpl.DuringSetupAccessImpl) access;
        Map<String, ArrayList<String>> valueGraphsMap = new HashMap<>();
        Map<String, ArrayList<String>> valueFieldsMap = new HashMap<>();
        Map<String, ArrayList<String>> mutableValueGraphsMap = new HashMap<>();
        Map<String, ArrayList<String>> mutableValueFieldsMap = new HashMap<>();
        Map<String, ArrayList<String>> valueFieldTypesMap = new HashMap<>();
        Map<String, ArrayList<String>> valueGraphTypesMap = new HashMap<>();
        // The parser writes into the six local maps, and strict mode comes from the global
        // configuration option.
        ObjectInliningConfigParser parser = new ObjectInliningConfigParser(valueFieldsMap, valueGraphsMap, mutableValueFieldsMap, mutableValueGraphsMap, valueFieldTypesMap, valueGraphTypesMap, ConfigurationFiles.Options.StrictConfiguration.getValue());
        // All sources named by both options are merged into the local maps here, before any name
        // is resolved below.
        ConfigurationParserUtils.parseAndRegisterConfigurations(parser, impl.getImageClassLoader(), "object inlining",
                                                                ObjectInliningFeature.Options.ObjectInliningConfigurationFiles, ObjectInliningFeature.Options.ObjectInliningConfigurationResources,
                                                                "object-inlining-config.json");

        /* Build fields out of the config file entries (json of the inlining configs). */
        this.valueFields.addAll(loadInlinedFields(impl.getImageClassLoader(), impl.getMetaAccess(), valueFieldsMap));
        this.valueGraphFields.addAll(loadInlinedFields(impl.getImageClassLoader(), impl.getMetaAccess(), valueGraphsMap));
        this.mutableValueFields.addAll(loadInlinedFields(impl.getImageClassLoader(), impl.getMetaAccess(), mutableValueFieldsMap));
        this.mutableValueGraphFields.addAll(loadInlinedFields(impl.getImageClassLoader(), impl.getMetaAccess(), mutableValueGraphsMap));
        this.valueFieldTypes.putAll(loadInlinedTypes(impl.getImageClassLoader(), impl.getMetaAccess(), valueFieldTypesMap));
        this.valueGraphTypes.putAll(loadInlinedTypes(impl.getImageClassLoader(), impl.getMetaAccess(), valueGraphTypesMap));

        // Publishing last keeps getInstance null until every set and map is complete.
        createInstance();
    }

    /**
     * A hosted field wraps an analysis field, which wraps the original field. Peeling both layers
     * lets a query from any stage match the original fields stored in the sets; any other field is
     * returned unchanged.
     */
    private static ResolvedJavaField unwrapField(ResolvedJavaField field) {
        /* Unwrap hosted and analysis fields to the original field. */
        if (field instanceof HostedField) {
            field = ((HostedField) field).wrapped.wrapped;
        } else if (field instanceof AnalysisField) {
            field = ((AnalysisField) field).wrapped;
        }
        return field;
    }

    private boolean isValueGraphField(ResolvedJavaField field) {
        return valueGraphFields.contains(unwrapField(field));
    }

    private boolean isValueField(ResolvedJavaField field) {
        return valueFields.contains(unwrapField(field));
    }

    private boolean isMutableValueGraphField(ResolvedJavaField field) {
        return mutableValueGraphFields.contains(unwrapField(field));
    }

    private boolean isMutableValueField(ResolvedJavaField field) {
        return mutableValueFields.contains(unwrapField(field));
    }

    /**
     * Only the field's declared type is checked here; any scopes configured for that type are not
     * consulted.
     */
    private boolean hasValueGraphType(ResolvedJavaField field) {
        JavaType type = unwrapField(field).getType();
        return valueGraphTypes.containsKey(type);
    }

    /**
     * A scope starting with ! excludes declaring classes whose Java name starts with the rest of
     * the scope, any other scope includes classes with that prefix, and * includes all classes.
     * Scopes are checked in list order and the first prefix hit decides, while * applies only if
     * nothing decided by the end of the list. Example with scopes [!com.a.internal, com.a, *]:
     * com.a.internal.X gives false at the first scope, com.a.Y gives true at the second, and
     * com.b.Z gives true through the wildcard.
     */
    private boolean hasValueFieldType(ResolvedJavaField field) {
        JavaType type = unwrapField(field).getType();
        // The declaring class comes from the field as passed in, not the unwrapped one, and uses
        // the dotted Java name form.
        String declaringClass = field.getDeclaringClass().toJavaName();
        if (valueFieldTypes.containsKey(type)) {
            boolean wildcardMatch = false;
            for (String scope : valueFieldTypes.get(type)) {
                if (scope.startsWith("!")) {
                    if (declaringClass.startsWith(scope.substring(1))) {
                        return false;
                    }
                } else {
                    if (declaringClass.startsWith(scope)) {
                        return true;
                    }
                    if (scope.equals("*")) {
                        wildcardMatch = true;
                    }
                }
            }
            if (wildcardMatch) {
                return true;
            }
        }
        return false;
    }

    public boolean isValueOrMutableGraphField(AnalysisField field) {
        return isValueFieldOfAnalysis(field) || isMutableValueFieldOfAnalysis(field);
    }

    public boolean isValueFieldOfAnalysis(AnalysisField warmField) {
        return isMutableValueGraphField(warmField);
    }

    public boolean isMutableValueFieldOfAnalysis(AnalysisField warmField) {
        return isMutableValueField(warmField);
    }

    /**
     * True when the field is listed in either graph section, or when its declared type appears
     * under value_graph_types regardless of scope.
     */
    public boolean isInlinedGraphField(ResolvedJavaField field) {
        return isValueGraphField(field) || isMutableValueGraphField(field) || hasValueGraphType(field);
    }

    /**
     * Like the graph check, except that a type match also needs hasValueFieldType's scope rules to
     * accept the declaring class.
     */
    public boolean isInlinedValueField(ResolvedJavaField field) {
        return isValueField(field) || isMutableValueField(field) || hasValueFieldType(field);
    }
}
