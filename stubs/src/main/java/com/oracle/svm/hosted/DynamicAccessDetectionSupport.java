// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

import org.graalvm.collections.EconomicSet;

public class DynamicAccessDetectionSupport {

    public static class CallLocationsByMethod {
        private final java.util.Map<String, java.util.List<String>> locations = new java.util.TreeMap<>();

        public void add(String method, String location) {
            locations.computeIfAbsent(method, m -> new java.util.ArrayList<>()).add(location);
        }

        public Iterable<String> getMethods() {
            return locations.keySet();
        }

        public java.util.List<String> getMethodCallLocations(String method) {
            return locations.getOrDefault(method, java.util.List.of());
        }
    }

    public static class MethodsByAccessKind {

        public CallLocationsByMethod getCallLocationsByMethod(Object arg0) {
            return null;
        }

        public Iterable<DynamicAccessMethodLookupSupport.DynamicAccessKind> getAccessKinds() {
            return null;
        }
    }

    public EconomicSet<String> getSourceEntries() {
        return null;
    }

    public static String getEntryName(String arg0) {
        return null;
    }

    public MethodsByAccessKind getMethodsByAccessKind(String arg0) {
        return null;
    }

    public static DynamicAccessDetectionSupport singleton() {
        return null;
    }
}
