/*
 * Chooses the JavaScript emitted before the entry function is called. With the BIN constant format
 * it is the image-heap fetch snippet, which goes with the separate .bin file that
 * EnterpriseJSCodeGen writes under the same check. Any other format keeps the superclass snippet.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen;

import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.hosted.webimage.ConstantBinaryFormatOptions;
import com.oracle.svm.enterprise.hosted.webimage.snippets.ImageHeapSnippets;
import com.oracle.svm.hosted.webimage.codegen.JSCodeGenTool;
import com.oracle.svm.hosted.webimage.codegen.WebImageEntryFunctionLowerer;
import com.oracle.svm.hosted.webimage.snippets.JSSnippet;

import jdk.graal.compiler.options.OptionValues;

public class BinaryEntryFunctionLowerer extends WebImageEntryFunctionLowerer {

    @Override
    protected JSSnippet preCallSnippet(JSCodeGenTool jsLTools) {
        OptionValues options = HostedOptionValues.singleton();
        if (ConstantBinaryFormatOptions.CONSTANT_BINARY_FORMAT.getValue(options) == ConstantBinaryFormatOptions.BinaryFormat.BIN) {
            return ImageHeapSnippets.fetchImageHeapSnippet();
        } else {
            return super.preCallSnippet(jsLTools);
        }
    }
}
