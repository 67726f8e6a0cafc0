// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

import com.oracle.svm.hosted.image.NativeImageCodeCache;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.api.HostVM;
import com.oracle.svm.core.image.ImageHeapLayoutInfo;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;

import com.oracle.graal.pointsto.infrastructure.SubstitutionProcessor;

import com.oracle.svm.core.meta.SharedType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.hosted.FieldValueTransformer;

import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.hosted.image.AbstractImage;
import com.oracle.svm.hosted.meta.HostedMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;
import com.oracle.svm.hosted.meta.HostedUniverse;
import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.hosted.code.CEntryPointData;
import java.lang.reflect.Method;
import jdk.graal.compiler.debug.DebugContext;
import org.graalvm.collections.Pair;
import sun.misc.Unsafe;

/** The builder's access objects, one class for each phase, handed to the features' hooks. */
public class FeatureImpl {

    /**
     * Access objects that the features' hooks get in each build phase, each built on a base that
     * keeps the application class loader and class path. Later phases also carry what they were
     * built with: the analysis, the hosted meta access, the image, the heap layout or the output
     * paths.
     */
    public abstract static class FeatureAccessImpl implements Feature.FeatureAccess {
        protected final ClassLoader applicationClassLoader;
        protected final List<Path> applicationClassPath;

        FeatureAccessImpl(ClassLoader applicationClassLoader, List<Path> applicationClassPath) {
            this.applicationClassLoader = applicationClassLoader;
            this.applicationClassPath = applicationClassPath;
        }

        @Override
        public Class<?> findClassByName(String className) {
            try {
                return Class.forName(className, false, applicationClassLoader);
            } catch (ClassNotFoundException | LinkageError e) {
                return null;
            }
        }

        @Override
        public ClassLoader getApplicationClassLoader() {
            return applicationClassLoader;
        }

        @Override
        public List<Path> getApplicationClassPath() {
            return applicationClassPath;
        }
    }

    public static class IsInConfigurationAccessImpl extends FeatureAccessImpl implements Feature.IsInConfigurationAccess {
        public IsInConfigurationAccessImpl(ClassLoader applicationClassLoader, List<Path> applicationClassPath) {
            super(applicationClassLoader, applicationClassPath);
        }
    }

    public static class AfterRegistrationAccessImpl extends FeatureAccessImpl implements Feature.AfterRegistrationAccess {
        public AfterRegistrationAccessImpl(ClassLoader applicationClassLoader, List<Path> applicationClassPath) {
            super(applicationClassLoader, applicationClassPath);
        }
        /**
         * This stub ignores the pair, unlike the builder, which keeps it as the image's main entry
         * point.
         */
        public void setMainEntryPoint(Pair<Method,CEntryPointData> arg0) {}

        private MainEntryPoint mainEntryPoint;

        /** The method the image starts in, in place of the application's main. */
        public void setMainEntryPoint(MainEntryPoint mainEntryPoint) {
            this.mainEntryPoint = mainEntryPoint;
        }

        public jdk.vm.ci.meta.MetaAccessProvider getMetaAccess() {
            // This stub always throws here, while the builder returns the host's meta access.
            throw new UnsupportedOperationException("the host's meta access exists only in the builder");
        }

        public ImageClassLoader getImageClassLoader() {
            return new ImageClassLoader(applicationClassLoader, applicationClassPath);
        }
    }

    public static class AfterAbstractImageCreationAccessImpl extends FeatureAccessImpl implements InternalFeature.AfterAbstractImageCreationAccess {
        public AfterAbstractImageCreationAccessImpl(ClassLoader applicationClassLoader, List<Path> applicationClassPath) {
            super(applicationClassLoader, applicationClassPath);
        }

        private AbstractImage image;

        public AfterAbstractImageCreationAccessImpl(ClassLoader applicationClassLoader, List<Path> applicationClassPath, AbstractImage image) {
            this(applicationClassLoader, applicationClassPath);
            this.image = image;
        }

        public AbstractImage getImage() {
            return image;
        }

        public ImageHeapLayoutInfo getHeapLayout() {
            return null;
        }
    }

    public static class DuringSetupAccessImpl extends FeatureAccessImpl implements Feature.DuringSetupAccess {
        private final PointsToAnalysis bb;

        public DuringSetupAccessImpl(ClassLoader applicationClassLoader, List<Path> applicationClassPath, PointsToAnalysis bb) {
            super(applicationClassLoader, applicationClassPath);
            this.bb = bb;
        }

        public AnalysisMetaAccess getMetaAccess() {
            return bb.getMetaAccess();
        }

        /**
         * This stub ignores the processor, unlike the builder, which adds it to the substitutions
         * the analysis applies.
         */
        public void registerSubstitutionProcessor(SubstitutionProcessor substitution) {
        }

        public ImageClassLoader getImageClassLoader() {
            return new ImageClassLoader(applicationClassLoader);
        }

        /** Called with each object of a type that the analysis finds reachable. */
        @FunctionalInterface
        public interface ObjectReachableCallback<T> {
            void doCallback(Feature.DuringAnalysisAccess access, T object, com.oracle.graal.pointsto.ObjectScanner.ScanReason reason);
        }

        private final Map<Class<?>, List<ObjectReachableCallback<?>>> objectReachableCallbacks = new java.util.HashMap<>();

        public <T> void registerObjectReachableCallback(Class<T> clazz, ObjectReachableCallback<T> callback) {
            // This stub only stores the callback, while in the builder it is called as the
            // analysis reaches objects of the type.
            objectReachableCallbacks.computeIfAbsent(clazz, c -> new java.util.ArrayList<>()).add(callback);
        }
    }

    /** Keeps what the features register for the analysis: the types it reaches, and how fields are read. */
    public static class BeforeAnalysisAccessImpl extends FeatureAccessImpl implements Feature.BeforeAnalysisAccess {
        protected final Set<Field> unsafeAccessedFields;
        protected final Map<Field, FieldValueTransformer> fieldValueTransformers;
        protected final PointsToAnalysis bb;

        public BeforeAnalysisAccessImpl(ClassLoader applicationClassLoader, List<Path> applicationClassPath, Set<Field> unsafeAccessedFields,
                        Map<Field, FieldValueTransformer> fieldValueTransformers, PointsToAnalysis bb) {
            super(applicationClassLoader, applicationClassPath);
            this.unsafeAccessedFields = unsafeAccessedFields;
            this.fieldValueTransformers = fieldValueTransformers;
            this.bb = bb;
        }

        @Override
        public void registerAsUsed(Class<?> type) {
            bb.getMetaAccess().lookupJavaType(type).registerAsReachable();
        }

        @Override
        public void registerAsInHeap(Class<?> type) {
            // In this stub the type is only marked reachable, while the builder marks it as
            // instantiated.
            registerAsUsed(type);
        }

        @Override
        public void registerAsUnsafeAllocated(Class<?> type) {
            // This stub only marks the type reachable, while the builder also records it as
            // allocated through Unsafe.
            registerAsInHeap(type);
        }

        @Override
        public void registerFieldValueTransformer(Field field, FieldValueTransformer transformer) {
            fieldValueTransformers.put(field, transformer);
        }
        public AnalysisMetaAccess getMetaAccess() {
            return bb.getMetaAccess();
        }

        public ImageClassLoader getImageClassLoader() {
            return new ImageClassLoader(applicationClassLoader, applicationClassPath);
        }
        /**
         * This stub does nothing with the method, unlike the builder, which registers it for
         * compilation.
         */
        public void registerAsCompiled(AnalysisMethod method) {}

        public void registerAsRoot(AnalysisMethod method, boolean invokeSpecial) {
            // This stub ignores invokeSpecial, the reason and the variants and only marks the
            // method reachable, while the builder makes it an analysis root.
            method.registerAsReachable();
        }
        public void registerAsRoot(AnalysisMethod method, boolean invokeSpecial, String reason, com.oracle.svm.common.meta.MethodVariant.MethodVariantKey... variants) {
            registerAsRoot(method, invokeSpecial);
        }

        public void registerAsRoot(AnalysisMethod method, boolean invokeSpecial, String reason) {
            registerAsRoot(method, invokeSpecial);
        }
        public void registerAsRead(AnalysisField field, String reason) {
            // This stub marks the field reachable rather than read, as the builder does. The
            // reason is ignored.
            field.registerAsReachable();
        }

        /** The older forms, without a reason. */
        public void registerAsRead(AnalysisField field) {
            registerAsRead(field, "");
        }

        public void registerAsAccessed(AnalysisField field) {
            registerAsAccessed(field, "");
        }
        public void registerAsAccessed(AnalysisField field, String reason) {
            // This stub marks the field reachable rather than accessed, as the builder does.
            field.registerAsReachable();
        }
        /**
         * This stub ignores the reflection field, unlike the builder, which registers it as read.
         */
        public void registerAsRead(Field field, String reason) {}
    }

    public static class DuringAnalysisAccessImpl extends BeforeAnalysisAccessImpl implements Feature.DuringAnalysisAccess {
        boolean analysisIterationRequired;

        public DuringAnalysisAccessImpl(ClassLoader applicationClassLoader, List<Path> applicationClassPath, Set<Field> unsafeAccessedFields,
                        Map<Field, FieldValueTransformer> fieldValueTransformers, PointsToAnalysis bb) {
            super(applicationClassLoader, applicationClassPath, unsafeAccessedFields, fieldValueTransformers, bb);
        }

        @Override
        public void requireAnalysisIteration() {
            analysisIterationRequired = true;
        }

        public DebugContext getDebugContext() {
            return DebugContext.forCurrentThread();
        }

        public AnalysisUniverse getUniverse() {
            return bb.getUniverse();
        }
    }

    public static class AfterAnalysisAccessImpl extends FeatureAccessImpl implements Feature.AfterAnalysisAccess {
        private final PointsToAnalysis bb;

        public AfterAnalysisAccessImpl(ClassLoader applicationClassLoader, List<Path> applicationClassPath, PointsToAnalysis bb) {
            super(applicationClassLoader, applicationClassPath);
            this.bb = bb;
        }

        @Override
        public boolean isReachable(Class<?> type) {
            return bb.getMetaAccess().lookupJavaType(type).isReachable();
        }

        public AnalysisUniverse getUniverse() {
            return bb.getUniverse();
        }

        public DebugContext getDebugContext() {
            return DebugContext.forCurrentThread();
        }

        public AnalysisMetaAccess getMetaAccess() {
            return bb.getMetaAccess();
        }

        public PointsToAnalysis getBigBang() {
            return bb;
        }
    }

    public static class BeforeUniverseBuildingAccessImpl extends FeatureAccessImpl implements Feature.BeforeUniverseBuildingAccess {
        private final HostedMetaAccess hMetaAccess;

        public BeforeUniverseBuildingAccessImpl(ClassLoader applicationClassLoader, List<Path> applicationClassPath, HostedMetaAccess hMetaAccess) {
            super(applicationClassLoader, applicationClassPath);
            this.hMetaAccess = hMetaAccess;
        }

        public HostedMetaAccess getMetaAccess() {
            return hMetaAccess;
        }
    }

    /** Keeps the objects registered as immutable; field offsets are those of the builder's own JVM. */
    public static class CompilationAccessImpl extends FeatureAccessImpl implements Feature.CompilationAccess {
        protected final Set<Object> immutableObjects;
        protected final HostedMetaAccess hMetaAccess;

        public CompilationAccessImpl(ClassLoader applicationClassLoader, List<Path> applicationClassPath, Set<Object> immutableObjects, HostedMetaAccess hMetaAccess) {
            super(applicationClassLoader, applicationClassPath);
            this.immutableObjects = immutableObjects;
            this.hMetaAccess = hMetaAccess;
        }

        @Override
        @SuppressWarnings("removal")
        public long objectFieldOffset(Field field) {
            Unsafe unsafe;
            try {
                Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
                theUnsafe.setAccessible(true);
                unsafe = (Unsafe) theUnsafe.get(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // The offset comes from the JVM running the build, whereas the builder gives the
            // field's offset in the image's own layout.
            return Modifier.isStatic(field.getModifiers()) ? unsafe.staticFieldOffset(field) : unsafe.objectFieldOffset(field);
        }

        @Override
        public void registerAsImmutable(Object object) {
            immutableObjects.add(object);
        }

        public HostedMetaAccess getMetaAccess() {
            return hMetaAccess;
        }

        public HostedUniverse getUniverse() {
            return hMetaAccess.getUniverse();
        }
    }

    public static class BeforeCompilationAccessImpl extends CompilationAccessImpl implements Feature.BeforeCompilationAccess {
        public BeforeCompilationAccessImpl(ClassLoader applicationClassLoader, List<Path> applicationClassPath, Set<Object> immutableObjects, HostedMetaAccess hMetaAccess) {
            super(applicationClassLoader, applicationClassPath, immutableObjects, hMetaAccess);
        }

        public com.oracle.svm.core.graal.meta.RuntimeConfiguration getRuntimeConfiguration() {
            // This stub always returns null, while the builder returns its runtime configuration.
            return null;
        }
    }

    public static class AfterCompilationAccessImpl extends CompilationAccessImpl implements Feature.AfterCompilationAccess {
        private final NativeImageCodeCache codeCache;

        public AfterCompilationAccessImpl(ClassLoader applicationClassLoader, List<Path> applicationClassPath, Set<Object> immutableObjects, HostedMetaAccess hMetaAccess, NativeImageCodeCache codeCache) {
            super(applicationClassLoader, applicationClassPath, immutableObjects, hMetaAccess);
            this.codeCache = codeCache;
        }

        /** The types of the image: those of the hosted universe. */
        public Collection<? extends SharedType> getTypes() {
            return getUniverse().getTypes();
        }

        /** The compilation of each compiled method: none, as the stand-in builder compiles nothing. */
        public Map<HostedMethod, CompileQueue.CompileTask> getCompilations() {
            return Map.of();
        }

        public NativeImageCodeCache getCodeCache() {
            return codeCache;
        }
    }

    public static class BeforeHeapLayoutAccessImpl extends FeatureAccessImpl implements Feature.BeforeHeapLayoutAccess {
        public BeforeHeapLayoutAccessImpl(ClassLoader applicationClassLoader, List<Path> applicationClassPath) {
            super(applicationClassLoader, applicationClassPath);
        }
    }

    public static class AfterHeapLayoutAccessImpl extends FeatureAccessImpl implements Feature.AfterHeapLayoutAccess {
        public AfterHeapLayoutAccessImpl(ClassLoader applicationClassLoader, List<Path> applicationClassPath) {
            super(applicationClassLoader, applicationClassPath);
        }

        private ImageHeapLayoutInfo heapLayout;

        public AfterHeapLayoutAccessImpl(ClassLoader applicationClassLoader, List<Path> applicationClassPath, ImageHeapLayoutInfo heapLayout) {
            this(applicationClassLoader, applicationClassPath);
            this.heapLayout = heapLayout;
        }

        public ImageHeapLayoutInfo getHeapLayout() {
            return heapLayout;
        }
    }

    public static class BeforeImageWriteAccessImpl extends FeatureAccessImpl implements Feature.BeforeImageWriteAccess {
        private final AbstractImage image;
        private final HostedMetaAccess hostedMetaAccess;

        public BeforeImageWriteAccessImpl(ClassLoader applicationClassLoader, List<Path> applicationClassPath, AbstractImage image, HostedMetaAccess hostedMetaAccess) {
            super(applicationClassLoader, applicationClassPath);
            this.image = image;
            this.hostedMetaAccess = hostedMetaAccess;
        }

        public AbstractImage getImage() {
            return image;
        }

        public HostedMetaAccess getHostedMetaAccess() {
            return hostedMetaAccess;
        }

        /** The name of the image, as -H:Name gives it. */
        public String getImageName() {
            return com.oracle.svm.core.SubstrateOptions.Name.getValue();
        }

        public HostedUniverse getHostedUniverse() {
            return hostedMetaAccess.getUniverse();
        }

        public com.oracle.svm.core.graal.meta.RuntimeConfiguration getRuntimeConfiguration() {
            // Like the one before compilation, this is always null here, not the builder's runtime
            // configuration.
            return null;
        }

        public ImageClassLoader getImageClassLoader() {
            return new ImageClassLoader(applicationClassLoader, applicationClassPath);
        }

        public com.oracle.svm.hosted.option.HostedOptionProvider getHostedOptionProvider() {
            return new com.oracle.svm.hosted.option.HostedOptionProvider();
        }
    }

    public static class AfterImageWriteAccessImpl extends FeatureAccessImpl implements Feature.AfterImageWriteAccess {
        private final Path imagePath;
        private final Path tempDirectory;

        public AfterImageWriteAccessImpl(ClassLoader applicationClassLoader, List<Path> applicationClassPath, Path imagePath, Path tempDirectory) {
            super(applicationClassLoader, applicationClassPath);
            this.imagePath = imagePath;
            this.tempDirectory = tempDirectory;
        }

        @Override
        public Path getImagePath() {
            return imagePath;
        }

        public Path getTempDirectory() {
            return tempDirectory;
        }

        /** The symbols the image defines (only its global ones if asked): the stand-in's define none. */
        public List<String> getImageSymbols(boolean onlyGlobal) {
            return List.of();
        }
    }
}
