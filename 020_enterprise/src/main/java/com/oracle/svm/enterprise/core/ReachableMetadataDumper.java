/*
 * Writes the image's runtime reachability metadata to standard output as one JSON object with
 * arrays of classes, fields, methods and constructors. The dump takes every class from the runtime
 * metadata decoder, gathers each hub's reachable members into three lists, then writes them in
 * that fixed order. It runs from the startup hook or from a C entry point that exists only in
 * shared library builds. A second entry point dumps the image heap instead.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.VMInspectionOptions;
import com.oracle.svm.core.c.function.CEntryPointNativeFunctions;
import com.oracle.svm.core.c.function.CEntryPointOptions;
import com.oracle.svm.core.c.function.CEntryPointSetup;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.reflect.RuntimeMetadataDecoder;
import com.oracle.svm.core.reflect.RuntimeMetadataDecoder.ConstructorDescriptor;
import com.oracle.svm.core.reflect.RuntimeMetadataDecoder.FieldDescriptor;
import com.oracle.svm.core.reflect.RuntimeMetadataDecoder.MethodDescriptor;
import com.oracle.svm.util.LogUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import jdk.graal.compiler.util.json.JsonWriter;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.c.function.CEntryPoint;

class ReachableMetadataDumper {

    public static void dumpMethodsJson() {
        // Without method data there is nothing to read, so the method only warns, naming the flag
        // to set, and prints no JSON; the startup hook still exits afterwards.
        if (!SubstrateOptions.IncludeMethodData.getValue()) {
            LogUtils.warning("Image was built without metadata for reachable elements, set '-H:+" +
                            SubstrateOptions.IncludeMethodData.getName() + "' to include it.");
            return;
        }
        // The decoded class list drives the rest: members are collected in class order, so for
        // classes A then B, all of A's fields come before B's.
        Class<?>[] classes = ImageSingletons.lookup(RuntimeMetadataDecoder.class).parseAllClasses();
        List<FieldDescriptor> fields = new ArrayList<>();
        List<MethodDescriptor> methods = new ArrayList<>();
        List<ConstructorDescriptor> constructors = new ArrayList<>();
        for (Class<?> clazz : classes) {
            DynamicHub hub = DynamicHub.fromClass(clazz);
            fields.addAll(Arrays.asList(hub.getReachableFields()));
            methods.addAll(Arrays.asList(hub.getReachableMethods()));
            constructors.addAll(Arrays.asList(hub.getReachableConstructors()));
        }
        // Output shape:
        // {"classes":[...],"fields":[{"declaringClass":...,"name":...}],"methods":[...],"constructors":[...]}
        // and then a line separator. The try-with-resources closes the writer even when a write
        // fails.
        try (JsonWriter writer = new JsonWriter(new PrintWriter(System.out))) {
            writer.append('{');
            writeClasses(writer, classes);
            writer.append(',');
            writeFields(writer, fields);
            writer.append(',');
            writeMethods(writer, methods);
            writer.append(',');
            writeConstructors(writer, constructors);
            writer.append('}');
            writer.append(System.lineSeparator());
        } catch (IOException e) {
            System.out.println("Failed to print JSON:");
            e.printStackTrace(System.out);
        }
    }

    private static void writeClasses(JsonWriter writer, Class<?>[] classes) throws IOException {
        // Classes are passed as an iterator, not a list. The cursor advances inside nextTypeName,
        // so each next returns one type name in array order, and an empty array yields none.
        writer.quote("classes").append(':').print(new Iterator<>() {
            private int i = 0;

            @Override
            public boolean hasNext() {
                return i < classes.length;
            }

            private String nextTypeName() {
                return classes[i++].getTypeName();
            }

            @Override
            public Object next() {
                return nextTypeName();
            }
        });
    }

    private static void writeFields(JsonWriter writer, List<FieldDescriptor> list) throws IOException {
        writer.quote("fields").append(':').append('[');
        for (Iterator<FieldDescriptor> it = list.iterator(); it.hasNext();) {
            FieldDescriptor descriptor = it.next();
            writer.append('{');
            writer.quote("declaringClass").append(':').quote(descriptor.getDeclaringClass().getTypeName()).append(',');
            writer.quote("name").append(':').quote(descriptor.getName());
            writer.append('}');
            // Commas go only between entries, so an empty list prints [] and the last entry has no
            // trailing comma.
            if (it.hasNext()) {
                writer.append(',');
            }
        }
        writer.append(']');
    }

    private static void writeMethods(JsonWriter writer, List<MethodDescriptor> list) throws IOException {
        writer.quote("methods").append(':').append('[');
        for (Iterator<MethodDescriptor> it = list.iterator(); it.hasNext();) {
            MethodDescriptor descriptor = it.next();
            writer.append('{');
            writer.quote("declaringClass").append(':').quote(descriptor.getDeclaringClass().getTypeName()).append(',');
            writer.quote("name").append(':').quote(descriptor.getName()).append(',');
            // Parameter types are written as the list of type-name strings the descriptor returns.
            writer.quote("parameterTypes").append(':').print(Arrays.asList(descriptor.getParameterTypeNames()));
            writer.append('}');
            if (it.hasNext()) {
                writer.append(',');
            }
        }
        writer.append(']');
    }

    private static void writeConstructors(JsonWriter writer, List<ConstructorDescriptor> list) throws IOException {
        writer.quote("constructors").append(':').append('[');
        for (Iterator<ConstructorDescriptor> it = list.iterator(); it.hasNext();) {
            ConstructorDescriptor descriptor = it.next();
            writer.append('{');
            writer.quote("declaringClass").append(':').quote(descriptor.getDeclaringClass().getTypeName()).append(',');
            // Constructors carry no name entry, only the declaring class and the parameter types.
            writer.quote("parameterTypes").append(':').print(Arrays.asList(descriptor.getParameterTypeNames()));
            writer.append('}');
            if (it.hasNext()) {
                writer.append(',');
            }
        }
        writer.append(']');
    }

    /**
     * Exported as a bare symbol and included only when SharedLibraryCondition holds. The prologue
     * creates a new isolate and the epilogue tears it down, so each call runs the dump in its own
     * isolate.
     */
    @CEntryPoint(name = "print_image_methods", publishAs = CEntryPoint.Publish.SymbolOnly, include = SharedLibraryCondition.class)
    @CEntryPointOptions(prologue = CEntryPointSetup.EnterCreateIsolatePrologue.class, epilogue = CEntryPointSetup.LeaveTearDownIsolateEpilogue.class, nameTransformation = CEntryPointNativeFunctions.NameTransformation.class)
    public static void dumpImageMethods() {
        dumpMethodsJson();
    }

    /**
     * Same entry setup as print_image_methods, but it calls the image heap dump instead of the
     * JSON metadata dump.
     */
    @CEntryPoint(name = "dump_image_heap", publishAs = CEntryPoint.Publish.SymbolOnly, include = SharedLibraryCondition.class)
    @CEntryPointOptions(prologue = CEntryPointSetup.EnterCreateIsolatePrologue.class, epilogue = CEntryPointSetup.LeaveTearDownIsolateEpilogue.class, nameTransformation = CEntryPointNativeFunctions.NameTransformation.class)
    public static void dumpImageHeap() {
        VMInspectionOptions.dumpImageHeap();
    }
}
