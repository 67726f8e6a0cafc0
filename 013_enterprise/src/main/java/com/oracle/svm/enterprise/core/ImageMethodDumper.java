/*
 * Collects the classes listed by the image's reflection metadata, gathers each one's reachable
 * fields, methods and constructors from its DynamicHub, and writes them to standard output as one
 * JSON object with the keys classes, fields, methods and constructors in that order.
 * printReachableMetadata drives the whole dump and calls the four private writers in sequence,
 * placing the separating commas between them itself, so each writer emits only its own key and
 * value. It is reached from DumpMethodsDataHook or from two C entry points that create an isolate
 * for the call and tear it down afterwards.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.VMInspectionOptions;
import com.oracle.svm.core.c.function.CEntryPointNativeFunctions;
import com.oracle.svm.core.c.function.CEntryPointOptions;
import com.oracle.svm.core.c.function.CEntryPointSetup;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.reflect.ReflectionMetadataDecoder;
import com.oracle.svm.core.util.json.JsonWriter;
import com.oracle.svm.util.LogUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.c.function.CEntryPoint;

/**
 * Prints the classes, fields, methods and constructors with reachable metadata in the image as
 * JSON to standard output, for example through {@link ImageMethodDumper#dumpImageMethods()}.
 */
class ImageMethodDumper {
    /**
     * Warns and returns without writing any output when the image was built without
     * reachable-element metadata; otherwise builds all four lists completely before opening the
     * writer, so the JSON is written in a single pass.
     */
    public static void printReachableMetadata() {
        if (!(boolean) SubstrateOptions.IncludeMethodData.getValue()) {
            LogUtils.warning("Image was built without metadata for reachable elements, set '-H:+" + SubstrateOptions.IncludeMethodData.getName() + "' to include it.");
            return;
        }

        // The decoder singleton supplies only the class list; each class's hub then supplies that
        // class's reachable members.
        var reflectionFeature = (ReflectionMetadataDecoder) ImageSingletons.lookup(ReflectionMetadataDecoder.class);
        Class<?>[] classes = reflectionFeature.parseClasses(0);

        List<ReflectionMetadataDecoder.FieldDescriptor> fields = new ArrayList<>();
        List<ReflectionMetadataDecoder.MethodDescriptor> methods = new ArrayList<>();
        List<ReflectionMetadataDecoder.ConstructorDescriptor> constructors = new ArrayList<>();

        // Members are appended class by class, so each output array is grouped by declaring class
        // in the order parseClasses returned them; a class with no reachable members adds nothing
        // to the member arrays but still appears under classes.
        for (Class<?> cls : classes) {
            DynamicHub hub = DynamicHub.fromClass(cls);
            fields.addAll(Arrays.asList(hub.getReachableFields()));
            methods.addAll(Arrays.asList(hub.getReachableMethods()));
            constructors.addAll(Arrays.asList(hub.getReachableConstructors()));
        }

        // Errors from the writer are reported on standard output, the same stream the JSON goes
        // to, not on standard error.
        try (var writer = new JsonWriter(new PrintWriter(System.out))) {
            writer.append('{');
            writeClasses(writer, classes);
            // The commas between the four sections are written here rather than by the writers, so
            // reordering or dropping a section means adjusting these separators as well.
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

    /**
     * Emits a JSON array of Class.getTypeName values, so an int array class appears as int[]
     * rather than [I.
     */
    private static void writeClasses(JsonWriter writer, Class<?>[] classes) throws IOException {
        writer.quote("classes").append(':').print(Arrays.asList(classes), Class::getTypeName);
    }

    /**
     * Writes one object per field with declaringClass and name. The comma is written only if
     * hasNext is still true after an element, so there is no trailing comma and an empty list
     * yields []. For fields a and b of Foo the output is
     * "fields":[{"declaringClass":"Foo","name":"a"},{"declaringClass":"Foo","name":"b"}].
     */
    private static void writeFields(JsonWriter writer, List<ReflectionMetadataDecoder.FieldDescriptor> fields) throws IOException {
        writer.quote("fields").append(':').append('[');
        Iterator<ReflectionMetadataDecoder.FieldDescriptor> fieldsIterator = fields.iterator();
        while (fieldsIterator.hasNext()) {
            ReflectionMetadataDecoder.FieldDescriptor field = fieldsIterator.next();
            writer.append('{');
            writer.quote("declaringClass").append(':').quote(field.getDeclaringClass().getTypeName()).append(',');
            writer.quote("name").append(':').quote(field.getName());
            writer.append('}');
            if (fieldsIterator.hasNext()) {
                writer.append(',');
            }
        }
        writer.append(']');
    }

    /**
     * Same array layout as writeFields, with a parameterTypes array added so overloads sharing a
     * name stay distinguishable.
     */
    private static void writeMethods(JsonWriter writer, List<ReflectionMetadataDecoder.MethodDescriptor> methods) throws IOException {
        writer.quote("methods").append(':').append('[');
        Iterator<ReflectionMetadataDecoder.MethodDescriptor> methodsIterator = methods.iterator();
        while (methodsIterator.hasNext()) {
            ReflectionMetadataDecoder.MethodDescriptor method = methodsIterator.next();
            writer.append('{');
            writer.quote("declaringClass").append(':').quote(method.getDeclaringClass().getTypeName()).append(',');
            writer.quote("name").append(':').quote(method.getName()).append(',');
            // Parameter types come from the descriptor as names, not Class objects, and are
            // written as a JSON array.
            writer.quote("parameterTypes").append(':').print(Arrays.asList(method.getParameterTypeNames()));
            writer.append('}');
            if (methodsIterator.hasNext()) {
                writer.append(',');
            }
        }
        writer.append(']');
    }

    /**
     * Constructor objects have no name key, only declaringClass and parameterTypes; the iterator
     * and loop variable carry field names but hold constructor descriptors.
     */
    private static void writeConstructors(JsonWriter writer, List<ReflectionMetadataDecoder.ConstructorDescriptor> constructors) throws IOException {
        writer.quote("constructors").append(':').append('[');
        Iterator<ReflectionMetadataDecoder.ConstructorDescriptor> fieldsIterator = constructors.iterator();
        while (fieldsIterator.hasNext()) {
            ReflectionMetadataDecoder.ConstructorDescriptor field = fieldsIterator.next();
            writer.append('{');
            writer.quote("declaringClass").append(':').quote(field.getDeclaringClass().getTypeName()).append(',');
            writer.quote("parameterTypes").append(':').print(Arrays.asList(field.getParameterTypeNames()));
            writer.append('}');
            if (fieldsIterator.hasNext()) {
                writer.append(',');
            }
        }
        writer.append(']');
    }

    /**
     * Native symbol print_image_methods, present only when DumpEntryPointsEnabled includes it. The
     * prologue creates and enters a new isolate and the epilogue tears it down, so the caller
     * needs no existing isolate and none remains after the dump.
     */
    @CEntryPoint(include = DumpEntryPointsEnabled.class, name = "print_image_methods", publishAs = CEntryPoint.Publish.SymbolOnly)
    @CEntryPointOptions(prologue = CEntryPointSetup.EnterCreateIsolatePrologue.class,//
                    epilogue = CEntryPointSetup.LeaveTearDownIsolateEpilogue.class,//
                    nameTransformation = CEntryPointNativeFunctions.NameTransformation.class)
    public static void dumpImageMethods() {
        printReachableMetadata();
    }

    /**
     * Dumps the image heap.
     */
    @CEntryPoint(include = DumpEntryPointsEnabled.class, name = "dump_image_heap", publishAs = CEntryPoint.Publish.SymbolOnly)
    @CEntryPointOptions(prologue = CEntryPointSetup.EnterCreateIsolatePrologue.class,//
                    epilogue = CEntryPointSetup.LeaveTearDownIsolateEpilogue.class,//
                    nameTransformation = CEntryPointNativeFunctions.NameTransformation.class)
    public static void dumpImageHeap() {
        // Exported as dump_image_heap under the same inclusion rule and isolate lifecycle as
        // dumpImageMethods; the heap dump itself is done by VMInspectionOptions.
        VMInspectionOptions.dumpImageHeap();
    }

}
