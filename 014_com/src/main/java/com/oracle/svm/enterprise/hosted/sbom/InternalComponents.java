/*
 * Supplies the fixed components and lookup rules used to attribute GraalVM, Native Image and JDK
 * code: two components always present in an image, and a placeholder component for class-level
 * metadata that can't be attributed. It also holds a table from jrt: module URIs to coordinates
 * and prefix tests for group ids, module names and class names. singleton() creates one instance
 * lazily. Construction reads the VM version from ImageSingletons and snapshots the boot layer's
 * module names, so the first call must come once the VM entry is registered.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import com.oracle.svm.core.VM;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.graalvm.nativeimage.ImageSingletons;

public final class InternalComponents {
    /**
     * Constants shared by the checks below; the two group prefixes feed both isOracleComponent and
     * the module-name exclusion.
     */
    static class GraalCoordinate {
        static final String graalVMGroupPrefix = "org.graalvm.";
        static final String graalEnterprise = "graal_enterprise";
        private static final String graalVMVendor = "oracle";
        private static final String oracleGroupPrefix = "com.oracle";
        private static final String svmPrefix = "com.oracle.svm";
        private static final String graalCompiler = "compiler";
        static final Coordinate invalidGraalEnterpriseCoordinate = new Coordinate("com.oracle.graal", graalEnterprise);
        static final Coordinate graalCompilerCoordinate = new Coordinate("org.graalvm.compiler", graalCompiler);
        private static final Coordinate svmCoordinate = new Coordinate("org.graalvm.nativeimage", "svm");
        private static final Coordinate nativeImageCoordinate = new Coordinate("org.graalvm.sdk", "nativeimage");
        private static final Coordinate oracleGraalVMCoordinate = new Coordinate("com.oracle", "Oracle GraalVM");
        private static final Coordinate graalCollectionsCoordinate = new Coordinate("org.graalvm.sdk", "collections");
        private static final Coordinate graalWordCoordinate = new Coordinate("org.graalvm.sdk", "word");
        private static final URI nativeImageUri = URI.create("jrt:/org.graalvm.nativeimage");

        private static final URI graalCompilerURI = URI.create("jrt:/jdk.graal.compiler");
        private static final URI graalCollectionsURI = URI.create("jrt:/org.graalvm.collections");
        private static final URI graalWordURI = URI.create("jrt:/org.graalvm.word");

    }

    /**
     * Its version and source are reused for every component built in jrtToComponentMapper.
     */
    final Component svmComponent = new Component(GraalCoordinate.svmCoordinate.groupId(), GraalCoordinate.svmCoordinate.artifactId(), ImageSingletons.lookup(VM.class).version, Component.Source.NATIVE_IMAGE,
                    GraalCoordinate.graalVMVendor, null, null, null);
    final Component oracleGraalVMComponent = new Component(GraalCoordinate.oracleGraalVMCoordinate.groupId(), GraalCoordinate.oracleGraalVMCoordinate.artifactId(), ImageSingletons.lookup(VM.class).version, Component.Source.NATIVE_IMAGE,
                    GraalCoordinate.graalVMVendor, "graalvm_for_jdk", null, null, "", "library");
    /**
     * Empty group and version with type data; isUnresolvedMetadataComponent recognises it through
     * equals.
     */
    final Component unresolvedMetadataComponent = new Component("", "class-level metadata that could not be associated with a component", "", Component.Source.NATIVE_IMAGE, "", "", null, null, "", "data");

    /**
     * Keys match by URI equality, so only these exact module URIs map directly. For example,
     * jrt:/jdk.graal.compiler maps to group org.graalvm.compiler, artifact compiler. Any other jrt
     * URI falls back to splitting its path as a package name.
     */
    final Map<URI, Coordinate> jrtUriToComponentCoordinate = Map.ofEntries(
                    Map.entry(GraalCoordinate.graalCompilerURI, GraalCoordinate.graalCompilerCoordinate),
                    Map.entry(GraalCoordinate.nativeImageUri, GraalCoordinate.nativeImageCoordinate),
                    Map.entry(GraalCoordinate.graalCollectionsURI, GraalCoordinate.graalCollectionsCoordinate),
                    Map.entry(GraalCoordinate.graalWordURI, GraalCoordinate.graalWordCoordinate));

    /**
     * Module names of the boot layer of the running process, captured once when the instance is
     * built.
     */
    private final Set<String> builtInModules = ModuleLayer.boot().modules().stream()
                    .map(Module::getName)
                    .collect(Collectors.toSet());

    private static InternalComponents instance;

    private InternalComponents() {
    }

    public static InternalComponents singleton() {
        if (instance == null) {
            instance = new InternalComponents();
        }
        return instance;
    }

    /**
     * Plain prefix test: "org.graalvm.sdk" and "com.oracle.svm" match, while "org.graalvm" alone
     * does not because that prefix ends in a dot; null gives false.
     */
    static boolean isOracleComponent(String groupId) {
        return groupId != null && (groupId.startsWith(GraalCoordinate.graalVMGroupPrefix) || groupId.startsWith(GraalCoordinate.oracleGroupPrefix));
    }

    /**
     * Both components carry the VM version read at construction.
     */
    Set<Component> componentsAlwaysPresentInImage() {
        return Set.of(svmComponent, oracleGraalVMComponent);
    }

    Coordinate getNativeImageComponentCoordinate() {
        return jrtUriToComponentCoordinate.get(GraalCoordinate.nativeImageUri);
    }

    /**
     * True for boot-layer modules outside the GraalVM and Oracle prefixes, such as java.base; null
     * gives false.
     */
    boolean belongsToOracleJDKComponent(String moduleName) {
        if (moduleName == null) {
            return false;
        }
        // Modules with a GraalVM or Oracle prefix are not counted as JDK modules.
        if (Set.of(GraalCoordinate.graalVMGroupPrefix, GraalCoordinate.oracleGroupPrefix)
                        .stream()
                        .anyMatch(moduleName::startsWith)) {
            return false;
        }
        return builtInModules.contains(moduleName);
    }

    /**
     * E.g. "com.oracle.svm.core.Foo" gives true; null gives false.
     */
    static boolean belongsToSvmComponent(String className) {
        if (className == null) {
            return false;
        }
        return className.startsWith(GraalCoordinate.svmPrefix);
    }

    /**
     * Non-jrt URIs give empty. A known URI yields its mapped coordinate with the oracle vendor.
     * Otherwise the path without its leading slash is split as a package name: jrt:/java.base
     * gives group java.base, artifact base, and jrt:/jdk.internal.vm.ci gives group
     * jdk.internal.vm, artifact ci. A single-segment path yields empty. Each result is a
     * one-element set ordered by ComponentComparator.
     */
    Optional<Set<Component>> jrtToComponentMapper(URI uri) {
        String uriScheme = uri.getScheme();
        if ("jrt".equals(uriScheme)) {
            TreeSet<Component> treeSet = new TreeSet<>(new Component.ComponentComparator());
            if (jrtUriToComponentCoordinate.containsKey(uri)) {
                Coordinate coordinate = jrtUriToComponentCoordinate.get(uri);
                Component jrtComponent = new Component(coordinate.groupId(), coordinate.artifactId(), svmComponent.getVersion(), svmComponent.getSource(), GraalCoordinate.graalVMVendor, null, null, uri);
                treeSet.add(jrtComponent);
                return Optional.of(treeSet);
            } else {
                String path = uri.getPath();
                String packageName = path.substring(1);
                Optional<Coordinate> optionalCoordinate = Coordinate.fromPackageName(packageName);
                if (optionalCoordinate.isEmpty()) {
                    return Optional.empty();
                }
                Coordinate coordinate = optionalCoordinate.get();
                Component jrtComponent = new Component(coordinate, svmComponent.getVersion(), svmComponent.getSource(), uri);
                treeSet.add(jrtComponent);
                return Optional.of(treeSet);
            }
        } else {
            return Optional.empty();
        }
    }

    public boolean isUnresolvedMetadataComponent(Component component) {
        return component.equals(unresolvedMetadataComponent);
    }
}
