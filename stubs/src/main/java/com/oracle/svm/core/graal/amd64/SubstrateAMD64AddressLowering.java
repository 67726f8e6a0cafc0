// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.amd64;

import jdk.graal.compiler.core.amd64.AMD64CompressAddressLowering;
import jdk.graal.compiler.core.common.CompressEncoding;

/** The address lowering of the image's AMD64 code, for references compressed as the encoding says. */
public class SubstrateAMD64AddressLowering extends AMD64CompressAddressLowering {
    private final CompressEncoding encoding;

    public SubstrateAMD64AddressLowering(CompressEncoding encoding) {
        this.encoding = encoding;
    }

    public CompressEncoding getEncoding() {
        return encoding;
    }
}
