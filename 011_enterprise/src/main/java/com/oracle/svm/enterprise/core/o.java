/*
 * After registration, creates an EnterpriseIsolateArgumentParser and adds it as the
 * IsolateArgumentParser singleton. This happens only when the loaded layered image info does not
 * report that singleton as already handled during loading. It overrides the base feature's
 * afterRegistration without calling super.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.IsolateArgumentParser;
import com.oracle.svm.core.IsolateArgumentParserFeature;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.layeredimagesingleton.LoadedLayeredImageSingletonInfo;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class o extends IsolateArgumentParserFeature {
    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // When loading already handled the parser singleton, no parser is created or added.
        if (!ImageSingletons.lookup(LoadedLayeredImageSingletonInfo.class).handledDuringLoading(IsolateArgumentParser.class)) {
            IsolateArgumentParser p = new EnterpriseIsolateArgumentParser();
            // The singleton is added only if this check also reports not handled during loading.
            if (!ImageSingletons.lookup(LoadedLayeredImageSingletonInfo.class).handledDuringLoading(IsolateArgumentParser.class)) {
                ImageSingletons.add(IsolateArgumentParser.class, p);
            }
        }
    }
}
