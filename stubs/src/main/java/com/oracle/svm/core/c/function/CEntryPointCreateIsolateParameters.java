// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.c.function;

import org.graalvm.nativeimage.c.type.CCharPointerPointer;
import org.graalvm.word.PointerBase;

/** The C structure of the parameters for creating an isolate; it exists only in a built image. */
public interface CEntryPointCreateIsolateParameters extends PointerBase {
    int version();

    void setVersion(int version);

    void setArgc(int argc);

    void setArgv(CCharPointerPointer argv);

    /** The file of the auxiliary image to load into the isolate (version 2 and later). */
    org.graalvm.nativeimage.c.type.CCharPointer auxiliaryImagePath();

    /** The address space to reserve for the auxiliary image (version 2 and later). */
    org.graalvm.word.UnsignedWord auxiliaryImageReservedSpaceSize();
}
