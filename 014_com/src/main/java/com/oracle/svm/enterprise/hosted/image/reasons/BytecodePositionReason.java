/*
 * Builds reasons for bytecode positions, including positions inlined into callers. create first
 * recurses over the caller chain so that each caller's reason exists. It then looks up or creates
 * this position's reason among the children of its direct caller's reason. The key combines class
 * name, method name and bytecode index.
 */
package com.oracle.svm.enterprise.hosted.image.reasons;

import com.oracle.svm.hosted.meta.HostedClass;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jdk.vm.ci.code.BytecodePosition;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

/**
 * Internal reason that indicates some reachable code
 * <ol>
 * <li>is accessed from the method and bytecode index given by
 * {@link BytecodePositionReason#value()}, or</li>
 * <li>implements that method.</li>
 * </ol>
 * <p>
 * Hosted reason.
 */
public final class BytecodePositionReason extends RootReason {
    /**
     * Captures the text between the first ';' and the next ':'. For a value such as "X;run:5",
     * toString yields "run"; a value without that shape is shown whole.
     */
    private static final Pattern methodNamePattern = Pattern.compile(";([^:]+):");

    public static BytecodePositionReason create(IdGenerator idGenerator, Reason parent, BytecodePosition position) {
        Reason callerOrUniverse = parent;
        BytecodePosition caller = position.getCaller();
        // Recursion stops at the outermost frame, whose caller is null; that frame is keyed
        // directly under the given parent.
        if (caller != null) {
            callerOrUniverse = BytecodePositionReason.create(idGenerator, callerOrUniverse, caller);
        }

        String stringifiedPosition = stringify(position);

        return callerOrUniverse.getOrCreateChild(stringifiedPosition, () -> {
            long id = idGenerator.nextId();
            assert id < 0;

            return new BytecodePositionReason(id, parent, stringifiedPosition);
        });
    }

    private static String stringify(BytecodePosition position) {
        ResolvedJavaMethod method = position.getMethod();
        ResolvedJavaType clazzType = method.getDeclaringClass();
        // A HostedClass gets its stable name; any other type uses its fully qualified Java name.
        String clazzName = clazzType instanceof HostedClass c ? toStableClassName(c) : clazzType.toJavaName(true);
        // Class name and method name are joined with no separator before canonicalizing, and the
        // bytecode index follows a ':', so bci 12 gives a key ending in ":12".
        return canonicalizeClassAndMethodNames(clazzName + method.getName()) + ':' + position.getBCI();
    }

    public static BytecodePositionReason deserialized(long id, Reason parent, String value) {
        assert id > 0;
        return parent.getOrCreateChild(value, () -> new BytecodePositionReason(id, parent, value));
    }

    private BytecodePositionReason(long id, Reason parent, String value) {
        super(id, parent, value);
    }

    @Override
    public String toString() {
        Matcher matcher = methodNamePattern.matcher(value());
        return matcher.find() ? matcher.group(1) : value();
    }
}
