/**
 * Declares the module that holds these native-image features and substitutions, and lists what it
 * needs from the builder, compiler and Truffle modules.
 */
module com.oracle.truffle.enterprise.svm {
    requires com.oracle.graal.graal_enterprise;
    requires com.oracle.svm.svm_enterprise;
    // Static requirements are needed at compile time but may be absent at run time, which fits the
    // features that probe enterprise classes by name.
    requires static com.oracle.truffle.enterprise;
    requires org.graalvm.nativeimage;
    requires transitive org.graalvm.nativeimage.base;
    requires org.graalvm.nativeimage.objectfile;
    requires org.graalvm.nativeimage.builder;
    requires transitive org.graalvm.nativeimage.pointsto;
    requires jdk.graal.compiler;
    requires static org.graalvm.jniutils;
    requires static org.graalvm.nativebridge;
    requires static org.graalvm.polyglot;
    requires static org.graalvm.truffle;
    requires org.graalvm.truffle.compiler;
    requires static org.graalvm.truffle.runtime;
    requires org.graalvm.truffle.runtime.svm;
    requires transitive org.graalvm.word;
    // Each package is exported and opened only to the builder, compiler and extra-image modules,
    // and opening grants them deep reflective access.
    exports com.oracle.svm.enterprise.truffle to com.oracle.svm.extraimage_enterprise, jdk.graal.compiler, org.graalvm.nativeimage.builder;
    opens com.oracle.svm.enterprise.truffle to org.graalvm.nativeimage.builder, jdk.graal.compiler;
    exports com.oracle.svm.enterprise.truffle.compiler to com.oracle.svm.extraimage_enterprise, jdk.graal.compiler, org.graalvm.nativeimage.builder;
    opens com.oracle.svm.enterprise.truffle.compiler to org.graalvm.nativeimage.builder, jdk.graal.compiler;
    // These services are published for the compiler to discover through ServiceLoader: a
    // graph-builder plugin factory and the option descriptors.
    provides jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory
        with com.oracle.svm.enterprise.truffle.compiler.EnterpriseTruffleGraphPluginFactory;
    provides jdk.graal.compiler.options.OptionDescriptors
        with com.oracle.svm.enterprise.truffle.compiler.TruffleOptionDescriptors;
    requires java.management;
    requires jdk.internal.vm.ci;
    requires jdk.management;
}
