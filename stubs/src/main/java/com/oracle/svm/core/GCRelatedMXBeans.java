// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

public class GCRelatedMXBeans {

    /** The beans of the collector, by the management interface they are looked up under. */
    protected final MXBeans beans = new MXBeans();

    public static final class MXBeans {
        private final java.util.Map<Class<?>, java.util.List<?>> beans = new java.util.LinkedHashMap<>();

        public <T> void addSingleton(Class<T> clazz, T bean) {
            beans.put(clazz, java.util.List.of(bean));
        }

        public <T> void addList(Class<T> clazz, java.util.List<? extends T> list) {
            beans.put(clazz, list);
        }

        public java.util.List<?> get(Class<?> clazz) {
            return beans.getOrDefault(clazz, java.util.List.of());
        }
    }
}
