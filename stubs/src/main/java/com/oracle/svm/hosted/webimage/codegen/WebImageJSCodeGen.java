// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.codegen;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.hosted.ImageClassLoader;
import com.oracle.svm.hosted.NativeImageGenerator;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.webimage.JSCodeBuffer;
import com.oracle.svm.hosted.webimage.WebImageCodeCache;
import com.oracle.svm.hosted.webimage.WebImageHostedConfiguration;

import jdk.graal.compiler.debug.DebugContext;

/**
 * Writes a JavaScript image: the runtime's constants and definitions, the extra definitions, and
 * the file. Lowering the methods themselves is the back end's.
 */
public class WebImageJSCodeGen extends WebImageCodeGen {
    protected final JSCodeBuffer codeBuffer;
    protected final JSCodeGenTool codeGenTool;
    protected final String filename;

    public WebImageJSCodeGen(WebImageCodeCache codeCache, List<HostedMethod> hostedEntryPoints, HostedMethod mainEntryPoint, WebImageProviders providers, DebugContext debug,
                    WebImageHostedConfiguration config, ImageClassLoader imageClassLoader) {
        super(codeCache, hostedEntryPoints, mainEntryPoint, providers, debug, config);
        this.codeBuffer = config.createCodeBuffer(options);
        this.codeGenTool = new JSCodeGenTool(getProviders(), codeBuffer);
        config.createNodeLowerer(codeGenTool);
        this.filename = SubstrateOptions.Name.getValue(options) + ".js";
    }

    public WebImageJSProviders getProviders() {
        return (WebImageJSProviders) providers;
    }

    protected Map<String, RuntimeConstants.ConstantDeclaration> getRuntimeConstants() {
        Map<String, RuntimeConstants.ConstantDeclaration> constants = new LinkedHashMap<>();
        for (String name : List.of(RuntimeConstants.NULL, RuntimeConstants.UNDEFINED, RuntimeConstants.CLASS_META_SYMBOL, RuntimeConstants.JS_CLASS_SYMBOL,
                        RuntimeConstants.GET_CLASS_PROTOTYPE, RuntimeConstants.RUNTIME_SYMBOL, RuntimeConstants.RUNTIME_HUBS)) {
            constants.put(name, new RuntimeConstants.ConstantDeclaration(null, name, name.equals(RuntimeConstants.NULL) ? "null" : "undefined", null));
        }
        return constants;
    }

    protected void emitRuntimeDefinitions() {
        for (RuntimeConstants.ConstantDeclaration decl : getRuntimeConstants().values()) {
            if (decl.annotation != null) {
                codeBuffer.emitText("/** " + decl.annotation + " */ ");
            }
            codeGenTool.genResolvedConstDeclPrefix(decl.name);
            codeBuffer.emitText(decl.value);
            codeGenTool.genResolvedVarDeclPostfix(decl.comment);
        }
    }

    /** Definitions after the methods; the base has none. */
    protected void lowerExtraDefinitions() {
    }

    protected Collection<Path> writeFiles() {
        Path file = NativeImageGenerator.generatedFiles(options).resolve(filename);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, codeBuffer.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return List.of(file);
    }
}
