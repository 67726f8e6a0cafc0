// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.debug;

import jdk.graal.compiler.options.OptionValues;

import jdk.graal.compiler.nodes.GuardNode;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.LogicNode;

import com.oracle.svm.core.code.CompilationResultFrameTree;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/** The debug scope of a compilation: its logging, which is off unless a scope enables it. */
public class DebugContext implements AutoCloseable {
    public static DebugContext create(OptionValues options, DebugHandlersFactory... factories) {
        return new DebugContext();
    }

    /** Makes a debug context for the options with the debug handlers. */
    public static class Builder {
        private final OptionValues options;
        private final DebugHandlersFactory[] factories;

        public Builder(OptionValues options, DebugHandlersFactory... factories) {
            this.options = options;
            this.factories = factories;
        }

        public DebugContext build() {
            return create(options, factories);
        }
    }

    /** A counter by its name. */
    public static CounterKey counter(CharSequence name) {
        String n = name.toString();
        return () -> n;
    }

    public void log(String format, Object arg1, Object arg2) {
    }

    public static DebugContext forCurrentThread() {
        return new DebugContext();
    }

    /** Logs the message in an enabled scope; the stand-in enables none. */
    public void log(String message) {
    }

    @Override
    public void close() {
    }

    public static class Scope implements AutoCloseable {
        @Override
        public void close() {
        }
    }

    public static final int VERBOSE_LEVEL = 3;
    public static final int DETAILED_LEVEL = 4;
    public static final int VERY_DETAILED_LEVEL = 5;

    /** A timer by its name. */
    public static TimerKey timer(CharSequence name) {
        return new TimerKey(name.toString());
    }

    public OptionValues getOptions() {
        // Null here, unlike Graal, which returns the options the context was made with.
        return null;
    }

    public DebugContext.Scope scope(String arg0) {
        // Null here, unlike Graal, which returns a scope. Try-with-resources accepts a null
        // resource.
        return null;
    }

    public void log(String arg0, String arg1) {
    }

    public void log(String arg0, String arg1, String arg2) {
    }

    public void log(String arg0, String arg1, String arg2, String arg3) {
    }

    public DebugContext.Scope scope(String arg0, StructuredGraph arg1, ResolvedJavaMethod arg2) {
        return null;
    }

    /** The exception to throw for one caught in a scope: the exception itself, an error as it is. */
    public RuntimeException handle(Throwable e) {
        if (e instanceof Error error) {
            throw error;
        }
        return e instanceof RuntimeException runtimeException ? runtimeException : new RuntimeException(e);
    }

    public void log(int arg0, String arg1, Object arg2) {
    }

    public boolean isLogEnabled(int arg0) {
        // Always false here, unlike Graal, which checks the scope's log level.
        return false;
    }

    public void log(String arg0, int arg1, int arg2, Object arg3) {
    }

    public void log(String arg0, int arg1, int arg2) {
    }

    public DebugContext.Scope scope(String arg0, Object arg1) {
        return null;
    }

    public void log(String arg0, Object arg1) {
    }

    public Indent logAndIndent(String format, Object... args) {
        return new Indent();
    }

    public void dump(int arg0, StructuredGraph arg1, String arg2, GuardNode arg3, LogicNode arg4, IfNode arg5) {
    }

    /** Logs at the given level in an enabled scope; the stand-in enables none. */
    public void log(int level, String format, Object... args) {
    }

    public void dump(int arg0, StructuredGraph arg1, String arg2, Object arg3) {
    }

    public void dump(Object arg0, StructuredGraph arg1, String arg2) {
    }

    public void dump(int arg0, StructuredGraph arg1, String arg2, Object arg3, Object arg4) {
    }

    public void log(String format, Object arg1, Object arg2, Object arg3, Object arg4) {
        log(String.format(format, arg1, arg2, arg3, arg4));
    }
}
