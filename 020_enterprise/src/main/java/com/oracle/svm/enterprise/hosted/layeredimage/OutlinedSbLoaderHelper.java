/*
 * Reads back method records that the writer helper tagged with the marker outlinedSB. Instead of
 * the default load, it rebuilds the method's MethodType from the stored class names and registers
 * it with OutlinedSbRegistry. Any other record goes to the superclass loader.
 */
package com.oracle.svm.enterprise.hosted.layeredimage;

import com.oracle.graal.pointsto.heap.ImageLayerLoader;
import com.oracle.svm.enterprise.core.sboutlining.OutlinedSbRegistry;
import com.oracle.svm.hosted.heap.SVMImageLayerLoaderHelper;

import java.lang.invoke.MethodType;
import java.util.List;

import org.graalvm.collections.EconomicMap;

public class OutlinedSbLoaderHelper extends SVMImageLayerLoaderHelper {

    public OutlinedSbLoaderHelper(ImageLayerLoader loader) {
        super(loader);
    }

    @Override
    protected boolean loadMethod(EconomicMap<String, Object> methodData, int methodId) {
        String wrappedMethod = (String) ImageLayerLoader.get(methodData, "wrapped method");
        // The null check covers records without the key; the keys read below must match those
        // written by OutlinedSbWriterHelper.
        if (wrappedMethod != null && wrappedMethod.equals("outlinedSB")) {
            String methodReturn = (String) ImageLayerLoader.get(methodData, "method type return");
            List<String> methodParams = (List<String>) ImageLayerLoader.get(methodData, "method type parameters");
            // Each stored name, such as java.lang.String, is resolved to a hosted Class before the
            // MethodType is built.
            MethodType methodType = MethodType.methodType(
                            imageLayerLoader.lookupBaseLayerTypeInHostVM(methodReturn),
                            methodParams.stream().map(imageLayerLoader::lookupBaseLayerTypeInHostVM).toList().toArray(new Class<?>[0]));
            OutlinedSbRegistry.getInstance().registerMethodType(imageLayerLoader.getMetaAccess(), methodType);
            // Returns true without calling super, so no regular method load happens for a tagged
            // record.
            return true;

        } else {
            return super.loadMethod(methodData, methodId);
        }
    }
}
