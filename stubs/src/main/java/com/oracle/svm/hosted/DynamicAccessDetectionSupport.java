// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.graalvm.collections.EconomicSet;
import org.graalvm.nativeimage.ImageSingletons;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.InvokeInfo;
import com.oracle.svm.hosted.DynamicAccessMethodLookupSupport.DynamicAccessKind;
import com.oracle.svm.util.JVMCIReflectionUtil;

import jdk.vm.ci.code.BytecodePosition;

/**
 * The calls of dynamic-access methods that the analysis found in the code of the class-path
 * entries (jars and folders) whose dynamic access is tracked ({@code -H:TrackDynamicAccess}: the
 * entries named, or {@code all}), by entry and by kind, each method called with the places it is
 * called from. The builder's start hands it the analyzed methods.
 */
public class DynamicAccessDetectionSupport {
    /** The JDK methods of each kind, by the class that declares them. */
    private static final Map<DynamicAccessKind, Map<String, Set<String>>> DYNAMIC_ACCESS_METHODS = Map.of(
                    DynamicAccessKind.Reflection, Map.of(
                                    "java.lang.Class", Set.of("forName", "getMethod", "getMethods", "getDeclaredMethod", "getDeclaredMethods", "getField", "getFields", "getDeclaredField",
                                                    "getDeclaredFields", "getConstructor", "getConstructors", "getDeclaredConstructor", "getDeclaredConstructors"),
                                    "java.lang.reflect.Method", Set.of("invoke"),
                                    "java.lang.reflect.Constructor", Set.of("newInstance")),
                    DynamicAccessKind.Resource, Map.of(
                                    "java.lang.Class", Set.of("getResource", "getResourceAsStream"),
                                    "java.lang.ClassLoader", Set.of("getResource", "getResources", "getResourceAsStream")),
                    DynamicAccessKind.Foreign, Map.of(
                                    "java.lang.foreign.Linker", Set.of("downcallHandle", "upcallStub")));

    /** The tracked entries, in class-path order, with their calls. */
    private final Map<String, MethodsByAccessKind> methodsByEntry = new LinkedHashMap<>();

    /** Tracks the entries of the class path that the values of {@code TrackDynamicAccess} name, or all of them for {@code all}. */
    public DynamicAccessDetectionSupport(List<Path> classPath, List<String> trackedEntries) {
        for (Path entry : classPath) {
            String name = entry.normalize().toString();
            if (trackedEntries.contains("all") || trackedEntries.contains(name) || trackedEntries.contains(entry.toString())) {
                methodsByEntry.put(name, new MethodsByAccessKind());
            }
        }
    }

    public static DynamicAccessDetectionSupport singleton() {
        return ImageSingletons.lookup(DynamicAccessDetectionSupport.class);
    }

    /** Records the calls of dynamic-access methods in the methods whose classes come from a tracked entry. */
    public void detect(Collection<AnalysisMethod> methods) {
        for (AnalysisMethod method : methods) {
            MethodsByAccessKind entryCalls = methodsByEntry.get(codeLocation(method.getDeclaringClass()));
            if (entryCalls == null) {
                continue;
            }
            for (InvokeInfo invoke : method.getInvokes()) {
                AnalysisMethod target = invoke.getTargetMethod();
                DynamicAccessKind kind = target == null ? null : accessKind(target.getDeclaringClass().toJavaName(), target.getName());
                if (kind != null) {
                    BytecodePosition position = invoke.getPosition();
                    entryCalls.calls.computeIfAbsent(kind, k -> new CallLocationsByMethod()).add(target.format("%H.%n(%p)"),
                                    position.getMethod().asStackTraceElement(position.getBCI()).toString());
                }
            }
        }
    }

    private static DynamicAccessKind accessKind(String declaringClass, String name) {
        for (Map.Entry<DynamicAccessKind, Map<String, Set<String>>> kind : DYNAMIC_ACCESS_METHODS.entrySet()) {
            if (kind.getValue().getOrDefault(declaringClass, Set.of()).contains(name)) {
                return kind.getKey();
            }
        }
        return null;
    }

    /** The jar or folder a class was loaded from, as its origin names it, or null. */
    private static String codeLocation(AnalysisType type) {
        URL origin = JVMCIReflectionUtil.getOrigin(type);
        try {
            return origin == null ? null : Path.of(origin.toURI()).normalize().toString();
        } catch (URISyntaxException | IllegalArgumentException | FileSystemNotFoundException e) {
            return null;
        }
    }

    /** The methods called, each with the places it is called from. */
    public static class CallLocationsByMethod {
        private final Map<String, List<String>> locations = new TreeMap<>();

        public void add(String method, String location) {
            locations.computeIfAbsent(method, m -> new ArrayList<>()).add(location);
        }

        public Iterable<String> getMethods() {
            return locations.keySet();
        }

        public List<String> getMethodCallLocations(String method) {
            return locations.getOrDefault(method, List.of());
        }
    }

    /** The calls of one entry, by kind. */
    public static class MethodsByAccessKind {
        private final Map<DynamicAccessKind, CallLocationsByMethod> calls = new EnumMap<>(DynamicAccessKind.class);

        /** The calls of the kind; none when the entry has none of that kind. */
        public CallLocationsByMethod getCallLocationsByMethod(DynamicAccessKind kind) {
            return calls.getOrDefault(kind, new CallLocationsByMethod());
        }

        /** The kinds of which the entry has calls. */
        public Iterable<DynamicAccessKind> getAccessKinds() {
            return calls.keySet();
        }
    }

    /** The tracked entries. */
    public EconomicSet<String> getSourceEntries() {
        EconomicSet<String> entries = EconomicSet.create();
        entries.addAll(methodsByEntry.keySet());
        return entries;
    }

    /** The name that the report shows for an entry: its file name. */
    public static String getEntryName(String entry) {
        Path fileName = Path.of(entry).getFileName();
        return fileName == null ? entry : fileName.toString();
    }

    /** The calls of the entry by kind; null when its dynamic access is not tracked. */
    public MethodsByAccessKind getMethodsByAccessKind(String entry) {
        return methodsByEntry.get(entry);
    }
}
