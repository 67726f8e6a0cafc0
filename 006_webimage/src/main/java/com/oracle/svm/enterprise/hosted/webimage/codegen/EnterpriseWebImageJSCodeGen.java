/*
 * Extends the Web Image JavaScript code generator with enterprise steps that run through the base
 * class's overridable hooks. When ConstPrototypeCallLowerer is enabled, the constructor counts
 * special invokes over the inherited compilations and universe, and lowerExtraDefinitions later
 * lowers that feature. The runtime constants gain a @noinline marker. The binary-load script is
 * lowered with the runtime definitions when binary heap lowering is on. With the BIN constant
 * format, writeFiles also writes a .bin file holding the binary constant data gathered in the code
 * buffer.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen;

import com.oracle.svm.core.BuildArtifacts;
import com.oracle.svm.enterprise.hosted.webimage.EnterpriseJSCodeBuffer;
import com.oracle.svm.enterprise.hosted.webimage.EnterpriseWebImageOptions;
import com.oracle.svm.enterprise.hosted.webimage.codegen.heap.BinaryBootImageHeapLowerer;
import com.oracle.svm.enterprise.hosted.webimage.codegen.type.ConstPrototypeCallLowerer;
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

@SuppressWarnings("unused")
public class EnterpriseWebImageJSCodeGen extends WebImageJSCodeGen {

    public EnterpriseWebImageJSCodeGen(WebImageCodeCache codeCache, List<HostedMethod> hostedEntryPoints, HostedMethod mainEntryPoint, WebImageProviders providers, DebugContext debug,
                    WebImageHostedConfiguration config, ImageClassLoader imageClassLoader) {
        super(codeCache, hostedEntryPoints, mainEntryPoint, providers, debug, config, imageClassLoader);

        // The same enabled check guards lowerExtraDefinitions, so counting happens only when the
        // lowering step will also run.
        if (ConstPrototypeCallLowerer.isEnabled()) {
            ConstPrototypeCallLowerer.countSpecialInvokes(compilations, hUniverse);
        }
    }

    /**
     * Returns the enterprise Closure Compiler support class by fully qualified name, so renaming
     * that class requires changing this string too.
     */
    protected String getClosureCompilerSupportClass() {
        return "com.oracle.svm.enterprise.hosted.webimage.closurecompiler.EnterpriseClosureCompilerSupport";
    }

    private static void addNoInline(String name, Map<String, RuntimeConstants.ConstantDeclaration> constants) {
        RuntimeConstants.ConstantDeclaration decl = constants.get(name);
        constants.put(name, new RuntimeConstants.ConstantDeclaration("@noinline", decl.name, decl.value, decl.comment));
    }

    /**
     * Annotates a fixed set of runtime constants as {@code @noinline}.
     */
    @Override
    protected Map<String, RuntimeConstants.ConstantDeclaration> getRuntimeConstants() {
        // The map returned by super is updated through put and handed back, and each of the seven
        // names below must already exist in it.
        Map<String, RuntimeConstants.ConstantDeclaration> constants = super.getRuntimeConstants();

        addNoInline(RuntimeConstants.NULL, constants);
        addNoInline(RuntimeConstants.UNDEFINED, constants);
        addNoInline(RuntimeConstants.CLASS_META_SYMBOL, constants);
        addNoInline(RuntimeConstants.JS_CLASS_SYMBOL, constants);
        addNoInline(RuntimeConstants.GET_CLASS_PROTOTYPE, constants);
        addNoInline(RuntimeConstants.RUNTIME_SYMBOL, constants);
        addNoInline(RuntimeConstants.RUNTIME_HUBS, constants);

        return constants;
    }

    @Override
    protected Collection<Path> writeFiles() {
        // Copied into an ArrayList so the blob file can be appended to the base outputs.
        List<Path> outFiles = new ArrayList<>(super.writeFiles());

        if (EnterpriseWebImageOptions.ConstantBinaryFormat.getValue(options) == EnterpriseWebImageOptions.BinaryFormat.BIN) {
            // The blob goes in the generated-files directory and is named after filename plus
            // .bin, so a filename of app gives app.bin.
            Path blobFile = NativeImageGenerator.generatedFiles(options).resolve(filename + ".bin");

            try (FileOutputStream os = new FileOutputStream(blobFile.toFile())) {
                // In BIN mode codeBuffer must be an EnterpriseJSCodeBuffer, and its binary
                // constant bytes are written in a single call.
                os.write(((EnterpriseJSCodeBuffer) codeBuffer).getBinaryConstantData().getByteArray());
            } catch (IOException e) {
                // A write failure aborts the build with an internal error instead of returning a
                // file list without the blob.
                JVMCIError.shouldNotReachHere(e);
            }

            outFiles.add(blobFile);
            // Besides being returned, the blob is registered as an EXECUTABLE build artifact.
            BuildArtifacts.singleton().add(BuildArtifacts.ArtifactType.EXECUTABLE, blobFile);
        }

        return outFiles;
    }

    @Override
    protected void emitRuntimeDefinitions() {
        super.emitRuntimeDefinitions();

        // The binary-load script is lowered after the base runtime definitions, and only when the
        // binary heap lowerer is enabled for these options.
        if (BinaryBootImageHeapLowerer.isEnabled(options)) {
            codeGenTool.lowerFile(EnterpriseLowerableResources.BINARY_LOAD);
        }
    }

    @Override
    protected void lowerExtraDefinitions() {
        super.lowerExtraDefinitions();

        if (ConstPrototypeCallLowerer.isEnabled()) {
            ConstPrototypeCallLowerer.lower(getProviders(), codeGenTool);
        }
    }
}
