/*
 * Merges one reason tree into another by walking matching nodes breadth-first from the two roots.
 * Children are matched by value; a match is queued for further merging, while a source child with
 * no match is deep-copied with its whole subtree under the target node. At each matched pair,
 * object infos from the source are added to the target unless already present.
 */
package com.oracle.svm.enterprise.hosted.image.reasons.serialization;

import com.oracle.svm.enterprise.hosted.image.reasons.Reason;
import com.oracle.svm.enterprise.hosted.image.reasons.ReasonWithObjectInfos;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public final class Merger {

    public static void mergeWithDeepCopy(Reason target, Reason source) {
        Queue<MergeCopyFrame> queue = new LinkedList<>();
        queue.add(new MergeCopyFrame(target, source));
        while (!queue.isEmpty()) {
            MergeCopyFrame current = queue.poll();
            // Matched pairs are expected to be of the same concrete reason class.
            assert current.target.getClass() == current.source.getClass() : "Unexpected reason types";

            copyInfos(current.target, current.source);

            for (var child : current.source.children()) {
                String childValue = child.value();
                // A child is matched only by its value string, so two source children with equal
                // values both merge into the same target child.
                Reason existingChild = current.target.child(childValue);
                if (existingChild == null) {
                    copy(child, current.target);
                } else {
                    queue.add(new MergeCopyFrame(existingChild, child));
                }
            }
        }
    }

    private static void copy(Reason root, Reason newParent) {
        Map<Reason, Reason> reasonsToCopy = new HashMap<>();

        // Seeding the map with the root's old parent makes the root's copy attach to newParent;
        // each later lookup relies on a node's parent having been visited and copied first.
        reasonsToCopy.put(root.parent(), newParent);

        for (Reason.Visitor.Visit visit : Reason.Visitor.create(root)) {
            Reason node = visit.node();
            Reason parent = reasonsToCopy.get(node.parent());

            // The copy keeps the node's type and id and gets the already copied parent.
            Reason copy = ReasonTypeRegistry.createFromDeserialized(ReasonTypeRegistry.typeId(node), node.id(), parent, node.value());
            copyInfos(copy, node);
            reasonsToCopy.put(node, copy);
        }
    }

    private static void copyInfos(Reason target, Reason source) {
        if (target instanceof ReasonWithObjectInfos targetWithInfos) {
            if (source instanceof ReasonWithObjectInfos sourceWithInfos) {
                if (sourceWithInfos.hasInfos()) {
                    for (var info : sourceWithInfos.infos()) {
                        // Skips infos the target already holds, so repeated merges do not add
                        // duplicates.
                        if (!targetWithInfos.hasInfos() || !targetWithInfos.infos().contains(info)) {
                            targetWithInfos.addInfo(info);
                        }
                    }
                }
            }
        }
    }

    private record MergeCopyFrame(Reason target, Reason source) {
    }

}
