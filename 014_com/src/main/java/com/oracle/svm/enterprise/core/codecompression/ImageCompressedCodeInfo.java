package com.oracle.svm.enterprise.core.codecompression;

import com.oracle.svm.core.code.CodeInfo;
import com.oracle.svm.core.code.CodeInfoAccess;
import com.oracle.svm.core.code.CodeInfoImpl;
import com.oracle.svm.core.code.CodeInfoTable;
import com.oracle.svm.core.code.ImageCodeInfo;
import com.oracle.svm.shared.Uninterruptible;

import org.graalvm.nativeimage.c.function.CodePointer;
import org.graalvm.word.UnsignedWord;

/**
 * Code info for the compressed code, linked into the image code info list once decompression has
 * run.
 */
public class ImageCompressedCodeInfo extends ImageCodeInfo {

    @Uninterruptible(reason = "Must be fully uninterruptible.")
    static void prepareCompressedCodeInfo(UnsignedWord runtimeCodeBufferSize, CodePointer runtimeCodeBuffer) {
        CodeCompressionSupport codeCompressionSupport = CodeCompressionSupport.singleton();

        // The list is walked from the first image code info, so the compressed code info is
        // spliced in right behind it.
        CodeInfo firstImageCodeInfo = CodeInfoTable.getFirstImageCodeInfo();
        CodeInfo nextImageCodeInfo = CodeInfoAccess.getNextImageCodeInfo(firstImageCodeInfo);

        /* Code info held by the storage for the compressed image code info */
        CodeInfoImpl compressedCodeInfo = codeCompressionSupport.getCompressedImageCodeInfoStorage().getCodeInfo();

        // Initializes the compressed info with the current successor so the list stays unbroken
        // after the insertion below.
        prepareCodeInfo0(codeCompressionSupport.getCompressedImageCodeInfo(), compressedCodeInfo, nextImageCodeInfo);

        /* Insert compressed code info after the first image code info in the linked list */
        CodeInfoAccess.setNextImageCodeInfo(firstImageCodeInfo, compressedCodeInfo);

        /*
         * Field 'compressedCodeInfo.codeStart' will point to the beginning of the decompressed
         * code.
         */
        CodeInfoAccess.setCodeStart(compressedCodeInfo, runtimeCodeBuffer);
        // Size equals the whole runtime buffer, so lookups cover all decompressed code.
        CodeInfoAccess.setCodeSize(compressedCodeInfo, runtimeCodeBufferSize);
    }
}
