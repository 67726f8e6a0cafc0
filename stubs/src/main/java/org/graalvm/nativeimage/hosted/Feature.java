// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.hosted;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

/**
 * A feature the builder loads: it is asked whether it is in the configuration, and then its hooks
 * are called in the order of the build, each with an access object of its phase.
 */
public interface Feature {

    /** What every phase's access object offers. */
    interface FeatureAccess {
        /** The class of that name as the image's class loader finds it, or null. */
        Class<?> findClassByName(String className);

        ClassLoader getApplicationClassLoader();

        List<Path> getApplicationClassPath();
    }

    interface IsInConfigurationAccess extends FeatureAccess {
    }

    interface AfterRegistrationAccess extends FeatureAccess {
    }

    interface DuringSetupAccess extends FeatureAccess {
    }

    interface BeforeAnalysisAccess extends FeatureAccess {
        void registerAsUsed(Class<?> type);

        void registerAsInHeap(Class<?> type);

        void registerAsUnsafeAllocated(Class<?> type);

        void registerFieldValueTransformer(Field field, FieldValueTransformer transformer);
    }

    interface DuringAnalysisAccess extends BeforeAnalysisAccess {
        void requireAnalysisIteration();
    }

    interface AfterAnalysisAccess extends FeatureAccess {
        boolean isReachable(Class<?> type);
    }

    interface BeforeUniverseBuildingAccess extends FeatureAccess {
    }

    interface CompilationAccess extends FeatureAccess {
        long objectFieldOffset(Field field);

        void registerAsImmutable(Object object);
    }

    interface BeforeCompilationAccess extends CompilationAccess {
    }

    interface AfterCompilationAccess extends CompilationAccess {
    }

    interface BeforeHeapLayoutAccess extends FeatureAccess {
    }

    interface AfterHeapLayoutAccess extends FeatureAccess {
    }

    interface BeforeImageWriteAccess extends FeatureAccess {
    }

    interface AfterImageWriteAccess extends FeatureAccess {
        Path getImagePath();
    }

    default String getDescription() {
        return null;
    }

    default boolean isInConfiguration(IsInConfigurationAccess access) {
        return true;
    }

    default List<Class<? extends Feature>> getRequiredFeatures() {
        return Collections.emptyList();
    }

    default void afterRegistration(AfterRegistrationAccess access) {
    }

    default void duringSetup(DuringSetupAccess access) {
    }

    default void beforeAnalysis(BeforeAnalysisAccess access) {
    }

    default void duringAnalysis(DuringAnalysisAccess access) {
    }

    default void afterAnalysis(AfterAnalysisAccess access) {
    }

    default void beforeUniverseBuilding(BeforeUniverseBuildingAccess access) {
    }

    default void beforeCompilation(BeforeCompilationAccess access) {
    }

    default void afterCompilation(AfterCompilationAccess access) {
    }

    default void beforeHeapLayout(BeforeHeapLayoutAccess access) {
    }

    default void afterHeapLayout(AfterHeapLayoutAccess access) {
    }

    default void beforeImageWrite(BeforeImageWriteAccess access) {
    }

    default void afterImageWrite(AfterImageWriteAccess access) {
    }

    default void cleanup() {
    }
}
