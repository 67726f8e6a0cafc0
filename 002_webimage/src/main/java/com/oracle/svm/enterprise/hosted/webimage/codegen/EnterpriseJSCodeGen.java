/*
 * Extends the JavaScript code generator with three optional features: prototype call support, a
 * binary image heap, and @noinline markers on selected runtime constants. When prototype calls are
 * enabled, the constructor counts dynamic calls and lowerExtraDefinitions later emits the matching
 * prototype declarations. With any binary format, emitRuntimeDefinitions adds the binary-load.js
 * resource. With the BIN format, writeFiles also writes the heap held by the code buffer to a
 * separate .bin file. Each override calls the superclass first and then adds to its result.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen;

import com.oracle.svm.core.BuildArtifacts;
import com.oracle.svm.enterprise.hosted.webimage.ConstantBinaryFormatOptions;
import com.oracle.svm.enterprise.hosted.webimage.EnterpriseCodeBuffer;
import com.oracle.svm.enterprise.hosted.webimage.codegen.heap.BinaryHeapLowerer;
import com.oracle.svm.enterprise.hosted.webimage.codegen.heap.ObjectDataLayout;
import com.oracle.svm.enterprise.hosted.webimage.codegen.type.PrototypeCallSupport;
import com.oracle.svm.hosted.ImageClassLoader;
import com.oracle.svm.hosted.NativeImageGenerator;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.webimage.WebImageCodeCache;
import com.oracle.svm.hosted.webimage.WebImageHostedConfiguration;
import com.oracle.svm.hosted.webimage.codegen.RuntimeConstants;
import com.oracle.svm.hosted.webimage.codegen.WebImageJSCodeGen;
import com.oracle.svm.hosted.webimage.codegen.WebImageProviders;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import jdk.graal.compiler.debug.DebugContext;
import jdk.vm.ci.common.JVMCIError;

public class EnterpriseJSCodeGen extends WebImageJSCodeGen {

    public EnterpriseJSCodeGen(WebImageCodeCache codeCache, List<HostedMethod> hostedEntryPoints, HostedMethod mainEntryPoint, WebImageProviders providers, DebugContext debug,
                    WebImageHostedConfiguration config, ImageClassLoader imageClassLoader) {
        super(codeCache, hostedEntryPoints, mainEntryPoint, providers, debug, config, imageClassLoader);

        // Counting reads the inherited compilations and hUniverse right after the superclass
        // constructor returns, and it runs once per code generator.
        if (PrototypeCallSupport.isEnabled()) {
            PrototypeCallSupport.countDynamicCalls(compilations, hUniverse);
        }
    }

    /**
     * Overrides the superclass choice of closure compiler support, naming the class by its fully
     * qualified name as a string.
     */
    protected String getClosureCompilerSupportClass() {
        return "com.oracle.svm.enterprise.hosted.webimage.closurecompiler.EnterpriseClosureCompilerSupport";
    }

    /**
     * Replaces the declaration of the given constant with one annotated with the @noinline
     * directive.
     */
    private static void markNoinline(String varName, Map<String, RuntimeConstants.ConstantDeclaration> constants) {
        // The name must already be in the map; a missing name leaves var null and the next line
        // throws. Name, value and comment are kept, and only the annotation slot changes.
        RuntimeConstants.ConstantDeclaration var = constants.get(varName);
        constants.put(varName, new RuntimeConstants.ConstantDeclaration("@noinline", var.name, var.value, var.comment));
    }

    /**
     * The following runtime constants are annotated using {@link EnterpriseJSCodeGen#markNoinline}:
     * {@link RuntimeConstants#NULL} {@link RuntimeConstants#UNDEFINED}
     * {@link RuntimeConstants#CLASS_META_SYMBOL} {@link RuntimeConstants#JS_CLASS_SYMBOL}
     * {@link RuntimeConstants#GET_CLASS_PROTOTYPE} {@link RuntimeConstants#RUNTIME_SYMBOL}
     * {@link RuntimeConstants#RUNTIME_HUBS}
     */
    @Override
    protected Map<String, RuntimeConstants.ConstantDeclaration> getRuntimeConstants() {
        // The map returned by the superclass is changed in place, so it must be mutable; constants
        // not listed below keep their original declarations.
        Map<String, RuntimeConstants.ConstantDeclaration> runtimeConstants = super.getRuntimeConstants();

        markNoinline(RuntimeConstants.NULL, runtimeConstants);
        markNoinline(RuntimeConstants.UNDEFINED, runtimeConstants);
        markNoinline(RuntimeConstants.CLASS_META_SYMBOL, runtimeConstants);
        markNoinline(RuntimeConstants.JS_CLASS_SYMBOL, runtimeConstants);
        markNoinline(RuntimeConstants.GET_CLASS_PROTOTYPE, runtimeConstants);
        markNoinline(RuntimeConstants.RUNTIME_SYMBOL, runtimeConstants);
        markNoinline(RuntimeConstants.RUNTIME_HUBS, runtimeConstants);

        return runtimeConstants;
    }

    @Override
    protected Collection<Path> writeFiles() {
        /*
         * Add list of all final files
         */
        List<Path> outputFiles = new ArrayList<>(super.writeFiles());

        /*
         * Write the binary heap to a separate file if enabled
         */
        if (ConstantBinaryFormatOptions.CONSTANT_BINARY_FORMAT.getValue(options) == ConstantBinaryFormatOptions.BinaryFormat.BIN) {
            // The file goes in the generated-files directory, named after the output with a .bin
            // suffix; for example, filename app gives app.bin.
            Path binFile = NativeImageGenerator.generatedFiles(options).resolve(filename + ".bin");

            try (FileOutputStream fos = new FileOutputStream(binFile.toFile())) {
                // The bytes are whatever the EnterpriseCodeBuffer heap holds at this point, so
                // emitBinaryHeap must have filled it first. The cast requires the code buffer to
                // be of that type.
                ObjectDataLayout heap = ((EnterpriseCodeBuffer) codeBuffer).getHeap();
                fos.write(heap.toBytes());
            } catch (IOException e) {
                // An I/O failure is reported as an internal error instead of being passed to the
                // caller.
                JVMCIError.shouldNotReachHere(e);
            }

            // The .bin file is both returned with the other outputs and registered as an
            // executable build artifact.
            outputFiles.add(binFile);
            BuildArtifacts.singleton().add(BuildArtifacts.ArtifactType.EXECUTABLE, binFile);
        }

        return outputFiles;
    }

    @Override
    protected void emitRuntimeDefinitions() {
        super.emitRuntimeDefinitions();

        // Uses the broader check, so the loader script is included for any format other than NONE,
        // not only for BIN.
        if (BinaryHeapLowerer.isBinaryEnabled(options)) {
            codeGenTool.lowerFile(BinaryLoaderResource.binaryLoad);
        }
    }

    @Override
    protected void lowerExtraDefinitions() {
        super.lowerExtraDefinitions();

        if (PrototypeCallSupport.isEnabled()) {
            PrototypeCallSupport.emitPrototypeDeclarations(getProviders(), codeGenTool);
        }
    }

}
