/**
 * Declares the module with the enterprise Truffle support for native images. Modules marked static
 * are needed at compile time but are optional at run time.
 */
module com.oracle.truffle.enterprise.svm {
    requires com.oracle.svm.svm_enterprise;
    requires com.oracle.graal.graal_enterprise;
    requires static com.oracle.truffle.enterprise;

    requires static org.graalvm.nativebridge;
    requires static org.graalvm.jniutils;

    // Any module that requires this one also reads these transitive modules.
    requires transitive org.graalvm.nativeimage.base;
    requires transitive org.graalvm.nativeimage.shared;
    requires transitive jdk.graal.compiler.options;
    requires jdk.graal.compiler;

    requires transitive org.graalvm.nativeimage.guest.staging;
    requires transitive org.graalvm.word;
    requires org.graalvm.nativeimage.builder;
    requires org.graalvm.nativeimage;
    requires org.graalvm.nativeimage.objectfile;
    requires transitive org.graalvm.nativeimage.pointsto;

    requires static org.graalvm.truffle;
    requires org.graalvm.truffle.compiler;
    requires static org.graalvm.truffle.runtime;
    requires java.management;
    requires jdk.internal.vm.ci;
    requires transitive org.graalvm.nativeimage.jvmci.shared;

    requires jdk.management;
    requires org.graalvm.truffle.runtime.svm;
    requires static org.graalvm.polyglot;

    // The package is opened for deep reflection only to the image builder and the Graal compiler,
    // and exported only to the listed modules.
    opens com.oracle.svm.enterprise.truffle to org.graalvm.nativeimage.builder, jdk.graal.compiler;
    exports com.oracle.svm.enterprise.truffle to com.oracle.svm.extraimage_enterprise, jdk.graal.compiler, org.graalvm.nativeimage.builder;

}
