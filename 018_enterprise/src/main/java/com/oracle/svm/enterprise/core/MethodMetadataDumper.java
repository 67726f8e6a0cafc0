/*
 * Prints, as JSON to the log, the declaring class, name and parameter types of every method the
 * metadata decoder reports as reachable. It runs either inside a live process or through a C entry
 * point that creates and tears down its own isolate. Every name goes through quote, which escapes
 * it for JSON.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.c.function.CEntryPointOptions;
import com.oracle.svm.core.c.function.CEntryPointSetup;
import com.oracle.svm.core.log.Log;
import com.oracle.svm.core.reflect.MethodMetadataDecoder;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.c.function.CEntryPoint;

public class MethodMetadataDumper {
    public static void dumpMethodMetadata() {
        // Without full method metadata only a warning is printed; the dump still goes ahead with
        // whatever the decoder returns.
        if (!SubstrateOptions.IncludeMethodData.getValue()) {
            Log.log().string("Warning: image was built without metadata for all methods in the image, set -H:+IncludeMethodData to include all methods").newline();
        }
        Log log = Log.log();
        log.string("{").indent(true);
        log.string("\"methods\": [").indent(true);
        // Output shape is {"methods": [ {"declaringClass": ..., "name": ..., "paramTypes": [...]},
        // ... ]}, one object per descriptor, in decoder order.
        MethodMetadataDecoder.MethodDescriptor[] allReachableMethods = ((MethodMetadataDecoder) ImageSingletons.lookup(MethodMetadataDecoder.class)).getAllReachableMethods();
        for (int i = 0; i < allReachableMethods.length; i++) {
            MethodMetadataDecoder.MethodDescriptor m = allReachableMethods[i];
            log.string("{").indent(true);
            log.string("\"declaringClass\": ").string(quote(m.getDeclaringClass().getTypeName())).string(",").newline();
            log.string("\"name\": ").string(quote(m.getName())).string(",").newline();
            log.string("\"paramTypes\": [");
            Class<?>[] paramTypes = m.getParameterTypes();
            // An empty parameter list prints as [] with no indentation change.
            if (paramTypes.length > 0) {
                log.indent(true);
                for (int j = 0; j < paramTypes.length; j++) {
                    log.string(quote(paramTypes[j].getTypeName()));
                    if (j != paramTypes.length - 1) {
                        log.string(",").newline();
                    }
                }
                log.indent(false);
            }
            log.string("]");
            log.indent(false).string("}");
            // Commas go between elements only, never after the last one, so each list stays valid
            // JSON.
            if (i != allReachableMethods.length - 1) {
                log.string(",").newline();
            }
        }
        log.indent(false).string("]");
        log.indent(false).string("}").newline();
    }

    /**
     * Callable from C: the prologue creates an isolate and the epilogue tears it down, so the
     * caller needs no isolate of its own.
     */
    @CEntryPoint(name = "dumpImageMethods")
    @CEntryPointOptions(prologue = CEntryPointSetup.EnterCreateIsolatePrologue.class, epilogue = CEntryPointSetup.LeaveTearDownIsolateEpilogue.class)
    public static void dumpImageMethods() {
        dumpMethodMetadata();
    }

    private static String quote(String s) {
        if (s == null) {
            return "null";
        } else {
            // Room for the two quotes plus a few escape characters; the builder grows if more are
            // needed.
            StringBuilder sb = new StringBuilder(2 + s.length() + 8);
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') {
                    sb.append('\\');
                    sb.append(c);
                } else if (c < 0x20) {
                    // control character
                    sb.append("\\u00");
                    sb.append(Character.forDigit(c >> 4, 16));
                    sb.append(Character.forDigit(c % 16, 16));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
            return sb.toString();
        }
    }
}
