/*
 * Picks the JavaScript snippet emitted before the entry-function call. When the hosted
 * ConstantBinaryFormat option is BIN, it returns the enterprise entry-call snippet; for any other
 * format it uses the inherited choice.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen;

import com.oracle.svm.enterprise.hosted.webimage.EnterpriseWebImageOptions;
import com.oracle.svm.enterprise.hosted.webimage.snippets.EnterpriseJSSnippets;
import com.oracle.svm.hosted.webimage.codegen.JSCodeGenTool;
import com.oracle.svm.hosted.webimage.codegen.WebImageEntryFunctionLowerer;
import com.oracle.svm.hosted.webimage.snippets.JSSnippet;
import com.oracle.svm.core.option.HostedOptionValues;

import jdk.graal.compiler.options.OptionValues;

public class EnterpriseWebImageEntryFunctionLowerer extends WebImageEntryFunctionLowerer {

    @Override
    protected JSSnippet preCallSnippet(JSCodeGenTool jsCodeGenTool) {
        // Options come from the hosted singleton, not from the tool argument, which is only passed
        // on to the superclass.
        OptionValues options = HostedOptionValues.singleton().get();
        if (EnterpriseWebImageOptions.ConstantBinaryFormat.getValue(options) == EnterpriseWebImageOptions.BinaryFormat.BIN) {
            return EnterpriseJSSnippets.instantiateEnterpriseEntryFunctionCall();
        }

        return super.preCallSnippet(jsCodeGenTool);
    }
}
