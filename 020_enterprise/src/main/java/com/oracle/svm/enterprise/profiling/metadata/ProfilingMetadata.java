/*
 * Collects profiling metadata: global type and method sets, an allow-list of names, a
 * calling-context tree of code-position paths and an interner that creates code positions. The
 * tree queries and the intern methods forward directly to those two helpers, so this class adds
 * only mutators and name filtering. createView hands out a narrower object that shares the same
 * sets and tree, so later changes made here are seen through any view already created.
 */
package com.oracle.svm.enterprise.profiling.metadata;

import com.oracle.svm.enterprise.profiling.metadata.cctree.CallContextLeaf;
import com.oracle.svm.enterprise.profiling.metadata.cctree.CallContextLookup;
import com.oracle.svm.enterprise.profiling.metadata.cctree.CallContextTree;
import com.oracle.svm.enterprise.profiling.metadata.cctree.CallContextTreeApi;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePositionFactory;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePositionInterner;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.ExtraCodePosition;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.IntCodePosition;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePosition2;
import com.oracle.svm.enterprise.profiling.metadata.elements.ElementSet;
import com.oracle.svm.enterprise.profiling.metadata.elements.NamedElement;
import com.oracle.svm.enterprise.profiling.metadata.elements.SignedElement;
import com.oracle.svm.enterprise.profiling.kinds.ProfilingKind;
import com.oracle.svm.enterprise.profiling.MatchStatistics;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

public final class ProfilingMetadata implements CallContextTreeApi, CodePositionFactory {

    /**
     * Empty means no filtering; see shouldInclude.
     */
    private final Set<String> allowedNames;

    private final CallContextTree callingContextTree;
    private final ElementSet<NamedElement> globalTypes;
    private final CodePositionFactory codePositionFactory;
    private final ElementSet<SignedElement> globalMethods;

    public ProfilingMetadata() {
        this.allowedNames = new HashSet<>();
        this.globalTypes = new ElementSet<>();
        this.globalMethods = new ElementSet<>();
        this.callingContextTree = new CallContextTree();
        this.codePositionFactory = new CodePositionInterner();
    }

    /**
     * The view receives these same set and tree objects, not copies, and exposes only getters and
     * lookups, with no add, clear or insert.
     */
    public ProfilingMetadataView createView() {
        return new ProfilingMetadataView(globalTypes, globalMethods, callingContextTree);
    }


    /**
     * Methods marked hosted-only exist only while the image is being built and are absent from the
     * runtime image.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public void addGlobalType(NamedElement e) {
        globalTypes.add(e);
    }

    /**
     * Adds every element of types; unlike addGlobalType it is not restricted to the hosted
     * platform.
     */
    public void addGlobalTypes(ElementSet<NamedElement> types) {
        globalTypes.addAll(types);
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public void addGlobalMethod(SignedElement e) {
        globalMethods.add(e);
    }

    public void addGlobalMethods(ElementSet<SignedElement> methods) {
        globalMethods.addAll(methods);
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public void clearGlobalMethods() {
        // Leaves the types and the tree untouched, unlike reset.
        globalMethods.clear();
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public void recordMonitor(int locksiteId, int counter) {
        // The lock site becomes a one-element path tagged with the monitor kind code, and counter
        // goes into the value slot of insertPath that addCallingContext fills with a counter-store
        // id.
        byte monitorCode = ProfilingKind.MONITOR.getCode();
        var locksite = new ExtraCodePosition(monitorCode, locksiteId);
        callingContextTree.insertPath(List.of(locksite), monitorCode, counter);
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public boolean shouldInclude(String name) {
        // For example, with no names added every name passes; after adding {"a"} only "a" passes.
        return allowedNames.size() == 0 || allowedNames.contains(name);
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public void addAllowedNames(Set<String> newNames) {
        // Names accumulate across calls, and reset does not remove them.
        allowedNames.addAll(newNames);
    }

    /**
     * Clears the global types, the global methods and the calling-context tree.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public void reset() {
        // Allowed names and interned code positions are kept.
        globalTypes.clear();
        globalMethods.clear();
        callingContextTree.clear();
    }
    
    /**
     * ProfilingLoader.loadNodes calls this when no existing leaf matched the path; the Optional
     * carries the leaf that insertPath yields, if any.
     */
    public Optional<CallContextLeaf> addCallingContext(List<CodePosition2<?>> positions, byte kind, int id) {
        return callingContextTree.insertPath(positions, kind, id);
    }

    /**
     * The tree queries below forward to the tree unchanged, and ProfilingMetadataView forwards the
     * same calls to the same tree, so both give identical results.
     */
    @Override
    public MatchStatistics getSharedData() {
        return callingContextTree.getSharedData();
    }

    @Override
    public CallContextLookup find(List<CodePosition2<?>> codePositions) {
        return callingContextTree.find(codePositions);
    }

    @Override
    public <T> List<Map<T, CallContextLeaf>> foldByKind(BiFunction<T, CodePosition2<?>, T> groupFn, Supplier<T> seedFn) {
        return callingContextTree.foldByKind(groupFn, seedFn);
    }

    @Override
    public Set<String> getStackNames() {
        return callingContextTree.getStackNames();
    }

    @Override
    public List<List<CallContextLeaf>> findLeafNodes() {
        return callingContextTree.findLeafNodes();
    }

    /**
     * The intern methods forward to the CodePositionInterner created in the constructor.
     */
    @Override
    public IntCodePosition internPlain(int kind, int code) {
        return codePositionFactory.internPlain(kind, code);
    }

    @Override
    public IntCodePosition internFlagged(int kind, int code, byte flag) {
        return codePositionFactory.internFlagged(kind, code, flag);
    }
    
    @Override
    public IntCodePosition internTypes(int kind, int code, ResolvedJavaType[] types) {
        return codePositionFactory.internTypes(kind, code, types);
    }

    @Override
    public IntCodePosition internArrays(int kind, int code, int[] types, int[] values) {
        return codePositionFactory.internArrays(kind, code, types, values);
    }
}
