// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.code;

public class ImageCodeInfo {

    public static class HostedImageCodeInfo {

        public void setRelativeIPOffset(Object arg0) {
        }

        public Object getCodeInfoIndex() {
            return null;
        }

        public Object getCodeInfoEncodings() {
            return null;
        }

        public Object getCodeInfoIndexEntriesPerBlock() {
            return null;
        }

        public Object getCodeInfoDefaultFrameInfoIndexes() {
            return null;
        }

        public Object getStackReferenceMapEncoding() {
            return null;
        }

        public Object getFrameInfoEncodings() {
            return null;
        }

        public Object getObjectConstants() {
            return null;
        }

        public Object getClasses() {
            return null;
        }

        public Object getMemberNames() {
            return null;
        }

        public Object getOtherStrings() {
            return null;
        }

        public Object getMethodTable() {
            return null;
        }

        public Object getMethodTableFirstId() {
            return null;
        }
    }
}
