/*
 * Singleton code info storage with no members of its own; its code info becomes the record that
 * prepareCompressedCodeInfo links after the first image code info.
 */
package com.oracle.svm.enterprise.core.codecompression;

import com.oracle.svm.core.code.ImageCodeInfoStorage;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

@SingletonTraits(access = BuiltinTraits.AllAccess.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.Disallowed.class)
public class ImageCompressedCodeInfoStorage extends ImageCodeInfoStorage {
}
