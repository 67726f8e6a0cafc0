package com.oracle.svm.enterprise.hosted.image.reasons;

import com.oracle.svm.hosted.image.NativeImageHeap;
import com.oracle.svm.shared.util.VMError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Abstract for reason nodes {@link ObjectValueReason} or {@link ObjectReason} that are permitted to
 * hold associated {@link NativeImageHeap.ObjectInfo} of one or more objects.
 */
public abstract sealed class ReasonWithObjectInfos extends Reason permits ObjectReason, ObjectValueReason {

    /**
     * The {@link NativeImageHeap.ObjectInfo}s of the image heap objects associated with this
     * reason, or {@code null} if none has been added yet.
     */
    private List<NativeImageHeap.ObjectInfo> objectInfos;

    ReasonWithObjectInfos(long id, Reason parent, String value) {
        super(id, parent, value);
    }

    /*
     * Returns the list of infos accumulated for this reason.
     */
    public List<NativeImageHeap.ObjectInfo> infos() {
        return objectInfos;
    }

    public boolean hasInfos() {
        List<NativeImageHeap.ObjectInfo> infos = infos();
        return infos != null && !infos.isEmpty();
    }

    public void forEachInfoByOffset(ReasonWithObjectInfos.ObjectInfoConsumer consumer) throws IOException {
        if (hasInfos()) {
            // The list is sorted in place, which changes the order later seen through infos().
            infos().sort(Comparator.comparingLong(NativeImageHeap.ObjectInfo::getOffset));
            for (NativeImageHeap.ObjectInfo info : infos()) {
                consumer.accept(info);
            }
        }
    }

    /**
     * Obtains the object info of this reason which holds exactly one info associated with this
     * object.
     */
    public NativeImageHeap.ObjectInfo info() {
        List<NativeImageHeap.ObjectInfo> infos = infos();
        if (infos == null) {
            throw VMError.shouldNotReachHere("Cannot obtain the object with this reason.");
        }
        if (infos.size() > 1) {
            // Several infos can build up on one reason when the objects cannot be told apart, for
            // example array elements whose indexes are not part of the value.
            throw VMError.shouldNotReachHere("Cannot obtain the object with this reason. Please use -H:+UseArrayIndexesInCAHPs.");
        }
        // A non-null list is never empty here, because it is created only inside addInfo just
        // before an element is added.
        return infos.getFirst();
    }

    /**
     * Adds to this reason object the given info.
     */
    public void addInfo(NativeImageHeap.ObjectInfo info) {
        if (objectInfos == null) {
            // The list is created lazily, so reasons that never get an info cost no list.
            objectInfos = new ArrayList<>();
        }
        objectInfos.add(info);
    }

    /**
     * A consumer for {@link NativeImageHeap.ObjectInfo}.
     */
    @FunctionalInterface
    public interface ObjectInfoConsumer {

        /**
         * Performs this operation on the given info.
         *
         * @throws IOException if the consumer fails
         */
        void accept(NativeImageHeap.ObjectInfo info) throws IOException;
    }
}
