/**
 * Warnings about module declarations are suppressed for this module as a whole.
 */
@SuppressWarnings("module")
module org.graalvm.nativeimage.enterprise.configure {
    // Every dependency is re-exported, so modules reading this one can use these types without
    // requiring them directly.
    requires transitive com.oracle.graal.graal_enterprise;
    requires transitive com.oracle.svm.svm_enterprise;
    requires transitive jdk.internal.vm.compiler;
    requires transitive org.graalvm.collections;
    requires transitive org.graalvm.nativeimage;
    requires transitive org.graalvm.nativeimage.base;
    requires transitive org.graalvm.nativeimage.builder;
    requires transitive org.graalvm.nativeimage.configure;
    requires transitive org.graalvm.nativeimage.librarysupport;
    requires transitive org.graalvm.nativeimage.objectfile;
    requires transitive org.graalvm.nativeimage.pointsto;
    requires transitive org.graalvm.truffle.compiler;
    requires transitive org.graalvm.word;
}
