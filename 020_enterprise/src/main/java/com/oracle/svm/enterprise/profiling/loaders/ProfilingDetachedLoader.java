/*
 * Combines the type and method tables of several profiles into global ID spaces: types are
 * identified by name, and methods by name plus a signature rewritten to global type IDs. For each
 * profile, loadTypes must run before loadMethods, because method signatures are remapped through
 * the globalTypes entries that loadTypes creates. getGlobalTypes and getGlobalMethods then export
 * both tables ordered by global ID. parseProfile passes parsing a reporter that throws on any
 * reported problem.
 */
package com.oracle.svm.enterprise.profiling.loaders;

import com.oracle.svm.enterprise.profiling.collect.ProfileDocument;
import com.oracle.svm.enterprise.profiling.metadata.ProfilingMetadata;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePosition2;
import com.oracle.svm.enterprise.profiling.metadata.elements.ElementSet;
import com.oracle.svm.enterprise.profiling.metadata.elements.NamedElement;
import com.oracle.svm.enterprise.profiling.metadata.elements.SignedElement;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingBaseProfile;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingNativeImageConfigureProfile;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jdk.graal.compiler.nodes.ProfileData;

public final class ProfilingDetachedLoader extends ProfilingLoader<Integer, Integer> {
    /**
     * Turns every reported parse problem into a RuntimeException that carries the message.
     */
    private static final Consumer<String> RUNTIME_EXCEPTION_CONSUMER = s -> {
        throw new RuntimeException(s);
    };
    /**
     * Global IDs are assigned densely from 0 in order of first appearance, so the size of each map
     * is its next free ID.
     */
    private final Map<String, Integer> globalTypes = new HashMap<>();
    private final Map<ProfilingMethodKey, Integer> globalMethods = new HashMap<>();
    
    @Override
    public boolean shouldIgnoreProfileVersionCheck() {
        return false;
    }
    
    @Override
    public ProfileDocument parseProfile(Path profilePath) {
        return parseProfile0(profilePath, RUNTIME_EXCEPTION_CONSUMER);
    }
    
    @Override
    public ProfilingBaseProfile newProfile(ProfileDocument document,
                                           ProfileData.ProfileSource profileSource) {
        return new ProfilingNativeImageConfigureProfile(this, document);
    }
    
    @Override
    public ElementSet<NamedElement> getGlobalTypes() {
        return new ElementSet<>(sortMapById(globalTypes).map(e -> new NamedElement(e.getValue(), e.getKey())).collect(Collectors.toList()));
    }
    
    @Override
    public ElementSet<SignedElement> getGlobalMethods() {
        return new ElementSet<>(sortMapById(globalMethods).map(e -> new SignedElement(e.getValue(), e.getKey().methodName, e.getKey().signature)).collect(Collectors.toList()));
    }
    
    /**
     * Returns a map from the profile's local type IDs to global IDs. If globalTypes holds "A" as 0
     * and the profile has 7 named "A" and 9 named "B", the result maps 7 to 0 and 9 to 1, and "B"
     * is registered as global 1.
     */
    @Override
    public Map<Integer, Integer> loadTypes(Map<Integer, NamedElement> types) {
        int index = globalTypes.size();
        var typeIds = new HashMap<Integer, Integer>();
        
        for (NamedElement type : types.values()) {
            if (!globalTypes.containsKey(type.getName())) {
                typeIds.put(type.getId(), index);
                globalTypes.put(type.getName(), index++);
            } else {
                typeIds.put(type.getId(), globalTypes.get(type.getName()));
            }
        }
        
        return typeIds;
    }
    
    /**
     * Works on a clone, so the element's own signature keeps its local IDs. Each signature entry
     * is translated from local ID to name to global ID. A method is dropped and gets no global ID
     * when any entry refers to a type missing from the profile's types map. A method whose
     * rewritten key is already known reuses that key's global ID.
     */
    @Override
    public Map<Integer, Integer> loadMethods(Map<Integer, NamedElement> types,
                                             Map<Integer, SignedElement> methods) {
        int index = globalMethods.size();
        var methodIds = new HashMap<Integer, Integer>();
        
        for (SignedElement method : methods.values()) {
            int[] signature = method.getSignature().clone();
            
            /* Remapping the signature's type ids to the global type ids */
            int returnTypeMapping = signature[0];
            if (!types.containsKey(returnTypeMapping)) {
                continue;
            }
            
            String returnMethodName = types.get(returnTypeMapping).getName();
            signature[0] = globalTypes.get(returnMethodName);
            
            int ownerMapping = signature[1];
            if (!types.containsKey(ownerMapping)) {
                continue;
            }
            
            String ownerMethodName = types.get(ownerMapping).getName();
            signature[1] = globalTypes.get(ownerMethodName);
            
            boolean shouldSkip = false;
            for (int i = 2; i < signature.length; i++) {
                if (!types.containsKey(signature[i])) {
                    shouldSkip = true;
                    break;
                } else {
                    String argumentMethodName = types.get(signature[i]).getName();
                    signature[i] = globalTypes.get(argumentMethodName);
                }
            }
            
            if (shouldSkip) {
                continue;
            }
            
            ProfilingMethodKey profilingMethodKey = new ProfilingMethodKey(method.getName(), signature);
            if (!globalMethods.containsKey(profilingMethodKey)) {
                methodIds.put(method.getId(), index);
                globalMethods.put(profilingMethodKey, index++);
            } else {
                methodIds.put(method.getId(), globalMethods.get(profilingMethodKey));
            }
        }
        
        return methodIds;
    }
    
    @Override
    protected BiFunction<Integer, Integer, CodePosition2<?>> getCodePositionGenerator(
            ProfilingMetadata profilingMetadata,
            byte methodSource) {
        return (i, bci) -> profilingMetadata.internFlagged(i, bci, methodSource);
    }
    
    /**
     * Sorting by value lists the entries in global ID order 0, 1, 2 and so on.
     */
    private static <T> Stream<Map.Entry<T, Integer>> sortMapById(Map<T, Integer> map) {
        return map.entrySet()
                  .stream()
                  .sorted(Comparator.comparingInt(Map.Entry::getValue));
    }
    
    /**
     * Overrides the record's generated equality, which would compare the array by reference, so
     * two methods with the same name and equal signature contents map to the same key.
     */
    private record ProfilingMethodKey(String methodName, int[] signature) {
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ProfilingMethodKey that = (ProfilingMethodKey) o;
            return Objects.equals(methodName, that.methodName) && Arrays.equals(signature, that.signature);
        }
        
        @Override
        public int hashCode() {
            int result = Objects.hash(methodName);
            result = 31 * result + Arrays.hashCode(signature);
            return result;
        }
    }
}
