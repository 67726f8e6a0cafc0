/*
 * Registers automatically with the image build. During setup it reads every object-inlining
 * configuration named by two hosted options through the shared configuration parsing utility. It
 * then resolves the listed class and field names with the image class loader into sets of JVMCI
 * fields and maps from JVMCI types to string lists. After setup it serves as a static singleton
 * whose queries decide whether a field is a value, mutable, value-graph or mutable-graph field, a
 * wrapper field, or matched by a type rule. Set and type lookups unwrap hosted and analysis fields
 * first, so they compare the underlying JVMCI field.
 */
package com.oracle.svm.enterprise.hosted.objectinlining;

import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.svm.core.configure.ConfigurationFiles;
import com.oracle.svm.core.configure.ConfigurationParser;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.option.BundleMember;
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

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.MapCursor;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class ObjectInliningFeature implements InternalFeature {
    /**
     * Set by createInstance at the end of duringSetup; getInstance returns null before then.
     */
    static protected ObjectInliningFeature instance;

    //
    // Options naming the object inlining configuration files and resources.
    //
    public static class ObjectInliningOptions {
        /**
         * Configuration file paths are bundle inputs and, like the resource names below, may be
         * given comma-separated.
         */
        @BundleMember(role = BundleMember.Role.Input)
        public static final HostedOptionKey<LocatableMultiOptionValue.Paths> ObjectInliningConfigurationFiles = new HostedOptionKey<>(
                LocatableMultiOptionValue.Paths.buildWithCommaDelimiter());
        public static final HostedOptionKey<LocatableMultiOptionValue.Strings> ObjectInliningConfigurationResources = new HostedOptionKey<>(
                LocatableMultiOptionValue.Strings.buildWithCommaDelimiter());
    }

    /**
     * Hold the underlying JVMCI fields from the configuration; queries unwrap hosted and analysis
     * fields before testing membership.
     */
    private Set<ResolvedJavaField> valueGraphFields = new HashSet<>();
    private Set<ResolvedJavaField> valueFields = new HashSet<>();
    private Set<ResolvedJavaField> mutableGraphFields = new HashSet<>();
    private Set<ResolvedJavaField> mutableFields = new HashSet<>();

    /**
     * Keyed by JVMCI type. Only the keys of graphTypeValues are consulted, while each
     * fieldTypeRules list holds declaring-class prefixes in order, optionally negated with a
     * leading "!", or the wildcard "*".
     */
    private Map<ResolvedJavaType, ArrayList<String>> graphTypeValues = new HashMap<>();
    private Map<ResolvedJavaType, ArrayList<String>> fieldTypeRules = new HashMap<>();

    public static ObjectInliningFeature getInstance() {
        return instance;
    }

    protected void createInstance() {
        instance = this;
    }

    /**
     * Each key is a class name and each list element names a field declared directly in that
     * class. getDeclaredField does not find inherited fields, so naming one aborts the build with
     * a user error.
     */
    private static Set<ResolvedJavaField> resolveFields(ImageClassLoader classLoader,
                                                        AnalysisMetaAccess metaAccess,
                                                        EconomicMap<String, ArrayList<String>> fields) {
        Set<ResolvedJavaField> ret = new HashSet<>();
        for (MapCursor<String, ArrayList<String>> c = fields.getEntries(); c.advance();) {
            for (String val : c.getValue()) {
                String claz = c.getKey();
                String fieldName = val;
                try {
                    final Class<?> c1 = classLoader.findClassOrFail(claz);
                    final Field f = c1.getDeclaredField(fieldName);
                    ret.add(metaAccess.getWrapped().lookupJavaField(f));
                } catch (NoSuchFieldException | SecurityException e) {
                    UserError.abort("Field %s.%s marked for inlining could not be found.", claz, fieldName);
                }
            }
        }
        return ret;
    }

    /**
     * Each type's list is kept as given; only SecurityException is caught here, so a class that
     * cannot be found is left to findClassOrFail.
     */
    private static Map<ResolvedJavaType, ArrayList<String>> resolveTypes(ImageClassLoader classLoader,
                                                                         AnalysisMetaAccess metaAccess,
                                                                         EconomicMap<String, ArrayList<String>> types) {
        Map<ResolvedJavaType, ArrayList<String>> ret = new HashMap<>();
        for (MapCursor<String, ArrayList<String>> c = types.getEntries(); c.advance();) {
            String claz = c.getKey();
            try {
                final Class<?> c1 = classLoader.findClassOrFail(claz);
                ResolvedJavaType type = metaAccess.getWrapped().lookupJavaType(c1);
                ret.put(type, c.getValue());
            } catch (SecurityException e) {
                UserError.abort("Type %s (scope %s) marked for inlining could not be found.", claz, c.getValue());
            }
        }
        return ret;
    }

    @Override
    public void duringSetup(Feature.DuringSetupAccess access) {
        // The six maps start empty, the parser fills them from every configured file and resource,
        // and only then are the names resolved. The parser's field-type and graph-type maps become
        // fieldTypeRules and graphTypeValues.
        final FeatureImpl.DuringSetupAccessImpl config = (FeatureImpl.DuringSetupAccessImpl)access;
        EconomicMap<String, ArrayList<String>> valueFields = EconomicMap.create();
        EconomicMap<String, ArrayList<String>> valueGraphFields = EconomicMap.create();
        EconomicMap<String, ArrayList<String>> mutableFields = EconomicMap.create();
        EconomicMap<String, ArrayList<String>> mutableGraphFields = EconomicMap.create();
        EconomicMap<String, ArrayList<String>> fieldTypes = EconomicMap.create();
        EconomicMap<String, ArrayList<String>> graphTypes = EconomicMap.create();

        ConfigurationParser objectInliningParser = new ObjectInliningConfigParser(valueFields, valueGraphFields, mutableFields, mutableGraphFields, fieldTypes, graphTypes, ConfigurationFiles.Options.StrictConfiguration.getValue());
        ConfigurationParserUtils.parseAndRegisterConfigurations(objectInliningParser, config.getImageClassLoader(), "object inlining",
                ObjectInliningOptions.ObjectInliningConfigurationFiles,
                ObjectInliningOptions.ObjectInliningConfigurationResources,
                "object-inlining-config.json");
        this.valueFields.addAll(resolveFields(config.getImageClassLoader(), config.getMetaAccess(), valueFields));
        this.valueGraphFields.addAll(resolveFields(config.getImageClassLoader(), config.getMetaAccess(), valueGraphFields));
        this.mutableFields.addAll(resolveFields(config.getImageClassLoader(), config.getMetaAccess(), mutableFields));
        this.mutableGraphFields.addAll(resolveFields(config.getImageClassLoader(), config.getMetaAccess(), mutableGraphFields));

        this.fieldTypeRules.putAll(resolveTypes(config.getImageClassLoader(), config.getMetaAccess(), fieldTypes));
        this.graphTypeValues.putAll(resolveTypes(config.getImageClassLoader(), config.getMetaAccess(), graphTypes));
        // The singleton is this feature, with the field sets filled above.
        createInstance();
    }

    /**
     * Configured fields are JVMCI fields, so a hosted field is unwrapped twice (hosted to analysis
     * to JVMCI) and an analysis field once; any other field is compared as it is.
     */
    private static ResolvedJavaField unwrapField(ResolvedJavaField field) {
        if (field instanceof HostedField) {
            return ((HostedField)field).wrapped.wrapped;
        } else if (field instanceof AnalysisField) {
            return ((AnalysisField)field).wrapped;
        }
        return field;
    }

    public boolean isValueGraphField(ResolvedJavaField field) {
        return valueGraphFields.contains(unwrapField(field));
    }

    public boolean isValueField(ResolvedJavaField field) {
        return valueFields.contains(unwrapField(field));
    }

    private boolean isMutableGraphField(ResolvedJavaField field) {
        return mutableGraphFields.contains(unwrapField(field));
    }
    private boolean isMutableField(ResolvedJavaField field) {
        return mutableFields.contains(unwrapField(field));
    }

    private boolean isGraphTypeValue(ResolvedJavaField field) {
        // Exact match on the field's declared type; subtypes of a configured type do not match.
        JavaType fType = unwrapField(field).getType();
        return graphTypeValues.containsKey(fType);
    }

    /**
     * Rules for the field's type are read in order and the first decisive one wins: "!prefix"
     * rejects a declaring class starting with that prefix, a plain prefix accepts one, and "*"
     * only sets a fallback used when no later entry decides. With rules ["!com.example.internal",
     * "com.example", "*"], com.example.internal.X gives false, com.example.Y gives true, and
     * org.other.Z gives true through the wildcard. A field type with no rules gives false.
     */
    private boolean matchesFieldTypeRule(ResolvedJavaField field) {
        JavaType fType = unwrapField(field).getType();
        String declaring = field.getDeclaringClass().toJavaName();
        boolean wildcard = false;
        if (fieldTypeRules.containsKey(fType)) {
            for (String s : fieldTypeRules.get(fType)) {
                if (s.startsWith("!")) {
                    if (declaring.startsWith(s.substring(1))) {
                        return false;
                    }
                } else if (declaring.startsWith(s)) {
                    return true;
                } else if (s.equals("*")) {
                   wildcard = true;
                }
            }
        }
        return wildcard;
    }

    /**
     * True for configured value or mutable fields; type rules are not consulted here.
     */
    public boolean isInlinableField(AnalysisField f) {
        return (isInlinableValueField(f) ||
                isInlinableMutableField(f));
    }

    /**
     * The value check tests membership in the value fields.
     */
    public boolean isInlinableValueField(AnalysisField f) {
        return isValueField((ResolvedJavaField)f);
    }

    public boolean isInlinableMutableField(AnalysisField f) {
        return isMutableField(f);
    }
    //
    // Wrapper fields are fields named "wrapped" declared in a type that
    // implements ObjectInliningWrapper.
    //
    public boolean isWrapperField(ResolvedJavaField f) {
        // Checks only the interfaces the declaring class implements directly, by JVM descriptor
        // name, so a "wrapped" field in a class that inherits the interface from a superclass does
        // not count.
        ResolvedJavaType declaring = f.getDeclaringClass();
        ResolvedJavaType[] interfaces = declaring.getInterfaces();
        if (interfaces.length < 1 || !f.getName().equals("wrapped")) {
            return false;
        }
        for (ResolvedJavaType iface : interfaces) {
            if (iface.getName().equals("Lcom/oracle/svm/enterprise/microservices/ObjectInliningWrapper;")) {
                return true;
            }
        }
        // not within a valid nesting type
        return false;
    }
    //
    // Determine whether field access should be replaced or intercepted.
    //
    public boolean isInlinableCandidate(ResolvedJavaField f) {
        // A field qualifies by being a wrapper, a configured value-graph or mutable-graph field,
        // or having a type listed among the graph types; being a value field alone does not
        // qualify.
        return (isWrapperField(f) ||
                isValueGraphField(f) ||
                isMutableGraphField(f) ||
                isGraphTypeValue(f));
    }

    //
    // Determine whether a field should be inlined according to the configured
    // fields and field type rules.
    //
    public boolean shouldInlineField(ResolvedJavaField f) {
        // Value-graph fields are not included unless they are also listed as value or mutable
        // fields.
        return (isValueField(f) ||
                isMutableField(f) ||
                matchesFieldTypeRule(f));
    }

}
