/**
 * Adds the enterprise-specific overrides (implementations) to the Native Image and Web Image config.
 */
module com.oracle.svm.extraimage_enterprise {
    // These modules are read by this module but not passed on to its readers, unlike the
    // transitive requirements below.
    requires com.oracle.graal.graal_enterprise;
    requires com.oracle.svm.svm_enterprise;
    requires jdk.graal.compiler;
    requires jdk.internal.vm.ci;
    requires org.graalvm.collections;
    requires org.graalvm.extraimage.builder;
    // With the transitive modifier, any module that reads this one also reads these. Types from
    // them, such as PointsToAnalysis and Feature, appear in public signatures here.
    requires transitive org.graalvm.nativeimage;
    requires transitive org.graalvm.nativeimage.base;
    requires org.graalvm.nativeimage.builder;
    requires transitive org.graalvm.nativeimage.objectfile;
    requires transitive org.graalvm.nativeimage.pointsto;
    requires transitive org.graalvm.word;

    // Every export is qualified: only jdk.graal.compiler and org.graalvm.extraimage.builder can
    // access these packages, at compile time or run time.
    exports com.oracle.svm.enterprise.hosted.webimage to jdk.graal.compiler, org.graalvm.extraimage.builder;

    exports com.oracle.svm.enterprise.hosted.webimage.codegen to jdk.graal.compiler, org.graalvm.extraimage.builder;

    exports com.oracle.svm.enterprise.hosted.webimage.codegen.heap to jdk.graal.compiler, org.graalvm.extraimage.builder;

    exports com.oracle.svm.enterprise.hosted.webimage.codegen.phase to jdk.graal.compiler, org.graalvm.extraimage.builder;

    exports com.oracle.svm.enterprise.hosted.webimage.codegen.type to jdk.graal.compiler, org.graalvm.extraimage.builder;

    exports com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64 to jdk.graal.compiler, org.graalvm.extraimage.builder;

    exports com.oracle.svm.enterprise.hosted.webimage.metrickeys to jdk.graal.compiler, org.graalvm.extraimage.builder;

    exports com.oracle.svm.enterprise.hosted.webimage.phases to jdk.graal.compiler, org.graalvm.extraimage.builder;

    exports com.oracle.svm.enterprise.hosted.webimage.pointsto to jdk.graal.compiler, org.graalvm.extraimage.builder;

    exports com.oracle.svm.enterprise.hosted.webimage.snippets to jdk.graal.compiler, org.graalvm.extraimage.builder;

    exports com.oracle.svm.enterprise.hosted.webimage.wasm to jdk.graal.compiler, org.graalvm.extraimage.builder;

    exports com.oracle.svm.enterprise.hosted.webimage.wasm.phases to jdk.graal.compiler, org.graalvm.extraimage.builder;

    exports com.oracle.svm.enterprise.hosted.webimage.wasmgc to jdk.graal.compiler, org.graalvm.extraimage.builder;

    // Opening the heap codegen package allows deep reflection into it, including on private
    // members, and only for org.graalvm.extraimage.builder.
    opens com.oracle.svm.enterprise.hosted.webimage.codegen.heap to org.graalvm.extraimage.builder;

    // Declares four feature registrations; the two in this package name classes b and f by string.
    provides com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration with com.oracle.svm.enterprise.hosted.webimage.HostedConfigFeatureRegistration, com.oracle.svm.enterprise.hosted.webimage.JSBackendFeatureRegistration, com.oracle.svm.enterprise.hosted.webimage.wasm.WebImageWasmFeatureRegistration, com.oracle.svm.enterprise.hosted.webimage.wasmgc.WebImageWasmGCFeatureRegistration;

    // Makes ModulePathClassLoaderPostProcessing available as a
    // NativeImageClassLoaderPostProcessing service.
    provides com.oracle.svm.hosted.NativeImageClassLoaderPostProcessing with com.oracle.svm.enterprise.hosted.webimage.ModulePathClassLoaderPostProcessing;

    // Registers both descriptor classes as OptionDescriptors services, which is how
    // ConstantBinaryFormat becomes known to the option framework by name.
    provides jdk.graal.compiler.options.OptionDescriptors with com.oracle.svm.enterprise.hosted.webimage.ConstantBinaryFormatOptionDescriptors, com.oracle.svm.enterprise.hosted.webimage.codegen.type.PrototypeCallOptionDescriptors;

}
