/**
 * Declares the enterprise Web Image builder module: what it depends on, which of its packages the
 * compiler and the Web Image builder module may use, and the service providers it adds to the
 * builder. Option descriptors, feature registrations and the class loader post-processing step are
 * found through the provides clauses by service lookup.
 */
module com.oracle.svm.extraimage_enterprise {

    // Plain requires make these modules readable here only; modules that read this one do not
    // inherit them.
    requires com.oracle.graal.graal_enterprise;
    requires com.oracle.svm.svm_enterprise;
    requires jdk.graal.compiler;
    requires jdk.internal.vm.ci;
    requires org.graalvm.collections;
    requires org.graalvm.extraimage.builder;
    requires org.graalvm.nativeimage.builder;

    // Transitive requires pass readability on, so modules that read this one can use these types,
    // such as option values and image singletons, without declaring them.
    requires transitive jdk.graal.compiler.options;
    requires transitive org.graalvm.nativeimage;
    requires transitive org.graalvm.nativeimage.base;
    requires transitive org.graalvm.nativeimage.objectfile;
    requires transitive org.graalvm.nativeimage.pointsto;
    requires transitive org.graalvm.nativeimage.shared;
    requires transitive org.graalvm.nativeimage.guest.staging;
    requires transitive org.graalvm.word;

    // Opening gives the Web Image builder module deep reflective access to the heap code
    // generation package at run time, beyond the public access that its export grants.
    opens com.oracle.svm.enterprise.hosted.webimage.codegen.heap to org.graalvm.extraimage.builder;

    // Qualified exports: only the Graal compiler and the Web Image builder modules may access
    // these packages.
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

    // Two descriptor classes are registered, so both this module's option and the
    // ConstPrototypeCallLowerer options become known to option parsing.
    provides jdk.graal.compiler.options.OptionDescriptors with com.oracle.svm.enterprise.hosted.webimage.EnterpriseWebImageOptions_OptionDescriptors, com.oracle.svm.enterprise.hosted.webimage.codegen.type.ConstPrototypeCallLowerer_Options_OptionDescriptors;
    // One registration per feature, for the base, JS, Wasm and WasmGC features, so the builder's
    // service lookup finds each of them.
    provides com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration with
                    com.oracle.svm.enterprise.hosted.webimage.EnterpriseWebImageFeature_ServiceRegistration,
                    com.oracle.svm.enterprise.hosted.webimage.EnterpriseWebImageJSFeature_ServiceRegistration,
                    com.oracle.svm.enterprise.hosted.webimage.wasm.EnterpriseWebImageWasmLMFeature_ServiceRegistration,
                    com.oracle.svm.enterprise.hosted.webimage.wasmgc.EnterpriseWebImageWasmGCFeature_ServiceRegistration;
    // Registers WebImagePropagateQualifiedExports as a class loader post-processing service.
    provides com.oracle.svm.hosted.NativeImageClassLoaderPostProcessing with
                    com.oracle.svm.enterprise.hosted.webimage.WebImagePropagateQualifiedExports;
}
