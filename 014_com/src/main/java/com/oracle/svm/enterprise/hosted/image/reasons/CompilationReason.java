/*
 * Keys a reason by the compilation it describes. stringify normally uses the compilation's own
 * name. When the first method in the result is declared by a hosted lambda type, it builds the key
 * from that type's stable class name plus the method's name and parameters instead. Ids follow the
 * same sign convention as the other reasons: negative when created, positive when deserialized.
 */
package com.oracle.svm.enterprise.hosted.image.reasons;

import com.oracle.svm.hosted.meta.HostedType;

import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.java.LambdaUtils;
import jdk.vm.ci.meta.ResolvedJavaMethod;

public final class CompilationReason extends RootReason {

    public static CompilationReason create(IdGenerator idGenerator, Reason parent, CompilationResult compilationResult) {
        String value = stringify(compilationResult);

        return parent.getOrCreateChild(value, () -> {
            long id = idGenerator.nextId();
            assert id < 0;

            return new CompilationReason(id, parent, value);
        });
    }

    private static String stringify(CompilationResult compilationResult) {
        ResolvedJavaMethod[] methods = compilationResult.getMethods();
        // A null or empty method array skips the lambda check and falls back to the compilation
        // name.
        if (methods != null && methods.length > 0) {
            ResolvedJavaMethod rootMethod = methods[0];
            if (rootMethod.getDeclaringClass() instanceof HostedType type && LambdaUtils.isLambdaType(type)) {
                // The format string starts with '.', so together with the appended '.' the class
                // name and the method name end up separated by two dots.
                return canonicalizeClassAndMethodNames(toStableClassName(type) + '.' + rootMethod.format(".%n(%p)"));
            }
        }
        return canonicalizeClassAndMethodNames(compilationResult.getName());
    }

    public static CompilationReason deserialized(long id, Reason parent, String value) {
        assert id > 0;
        return parent.getOrCreateChild(value, () -> new CompilationReason(id, parent, value));
    }

    private CompilationReason(long id, Reason parent, String value) {
        super(id, parent, value);
    }
}
