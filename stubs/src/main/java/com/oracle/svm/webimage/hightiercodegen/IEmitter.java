// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.webimage.hightiercodegen;

import com.oracle.svm.hosted.webimage.codegen.JSCodeGenTool;

/** Something that writes itself into the generated code. */
public interface IEmitter {
    void lower(JSCodeGenTool tool);
}
