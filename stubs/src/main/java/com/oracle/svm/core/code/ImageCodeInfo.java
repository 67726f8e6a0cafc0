// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.code;

public class ImageCodeInfo {
    private final HostedImageCodeInfo hostedImageCodeInfo = new HostedImageCodeInfo();

    /** The build-time form of this code information, which the builder fills in. */
    public HostedImageCodeInfo getHostedImageCodeInfo() {
        return hostedImageCodeInfo;
    }

    /** This code information and its build-time form stay unchanged in the image heap. */
    public void registerAsImmutable(org.graalvm.nativeimage.hosted.Feature.CompilationAccess access) {
        access.registerAsImmutable(this);
        access.registerAsImmutable(hostedImageCodeInfo);
    }

    /** Fills the run-time code information from this one, followed by the next; only in a built image. */
    protected static void prepareCodeInfo0(ImageCodeInfo imageCodeInfo, CodeInfoImpl info, CodeInfo next) {
    }

    public static class HostedImageCodeInfo {
        private Object relativeIPOffset;
        private Object codeInfoIndex;
        private Object codeInfoEncodings;
        private Object codeInfoIndexEntriesPerBlock;
        private Object codeInfoDefaultFrameInfoIndexes;
        private Object stackReferenceMapEncoding;
        private Object frameInfoEncodings;
        private Object objectConstants;
        private Object classes;
        private Object memberNames;
        private Object otherStrings;
        private Object methodTable;
        private Object methodTableFirstId;

        public void setRelativeIPOffset(Object arg0) {
            this.relativeIPOffset = arg0;
        }

        public Object getCodeInfoIndex() {
            return codeInfoIndex;
        }

        public Object getCodeInfoEncodings() {
            return codeInfoEncodings;
        }

        public Object getCodeInfoIndexEntriesPerBlock() {
            return codeInfoIndexEntriesPerBlock;
        }

        public Object getCodeInfoDefaultFrameInfoIndexes() {
            return codeInfoDefaultFrameInfoIndexes;
        }

        public Object getStackReferenceMapEncoding() {
            return stackReferenceMapEncoding;
        }

        public Object getFrameInfoEncodings() {
            return frameInfoEncodings;
        }

        public Object getObjectConstants() {
            return objectConstants;
        }

        public Object getClasses() {
            return classes;
        }

        public Object getMemberNames() {
            return memberNames;
        }

        public Object getOtherStrings() {
            return otherStrings;
        }

        public Object getMethodTable() {
            return methodTable;
        }

        public Object getMethodTableFirstId() {
            return methodTableFirstId;
        }

        public void setCodeInfoIndex(Object arg0) {
            this.codeInfoIndex = arg0;
        }

        public void setCodeInfoEncodings(Object arg0) {
            this.codeInfoEncodings = arg0;
        }

        public void setCodeInfoIndexEntriesPerBlock(Object arg0) {
            this.codeInfoIndexEntriesPerBlock = arg0;
        }

        public void setCodeInfoDefaultFrameInfoIndexes(Object arg0) {
            this.codeInfoDefaultFrameInfoIndexes = arg0;
        }

        public void setStackReferenceMapEncoding(Object arg0) {
            this.stackReferenceMapEncoding = arg0;
        }

        public void setFrameInfoEncodings(Object arg0) {
            this.frameInfoEncodings = arg0;
        }

        public void setObjectConstants(Object arg0) {
            this.objectConstants = arg0;
        }

        public void setClasses(Object arg0) {
            this.classes = arg0;
        }

        public void setMemberNames(Object arg0) {
            this.memberNames = arg0;
        }

        public void setOtherStrings(Object arg0) {
            this.otherStrings = arg0;
        }

        public void setMethodTable(Object arg0) {
            this.methodTable = arg0;
        }

        public void setMethodTableFirstId(Object arg0) {
            this.methodTableFirstId = arg0;
        }
    }
}
