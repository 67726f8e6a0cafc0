/*
 * Keeps sketches keyed by their root method, each either queued by hotness or deferred.
 * Registration records one sketch per root method in sketchByMethod and indexes every method a
 * sketch contains in sketchesByMethod. Insertion first uses that index to graft a new sketch at
 * matching nodes of existing sketches, and registers it only when no graft happens. Queued
 * sketches are taken hottest first by pollHottest. Deferred sketches leave the deferred state when
 * graftNode is applied at one of their nodes, unless promotion is suppressed.
 */
package com.oracle.svm.enterprise.hosted.hotcompile;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.BiPredicate;

import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.collections.Pair;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.graph.Graph;

/*
 * Manages a set of sketches, indexed by method and ordered by hotness.
 */
public abstract class SketchSet<M extends ResolvedJavaMethod, C, S extends Sketch<M, C, S>> implements Dumpable {
    // the sketches sorted by hotness
    private final PriorityQueue<S> hotQueue;

    // deferred sketches
    private final LinkedHashSet<S> deferredSketches;
    /*
     * map of a method to a sketch; the boolean tracks whether it's deferred or not
     */
    private final LinkedHashMap<ResolvedJavaMethod,Pair<S, Boolean>> sketchByMethod;

    // map of a method to (potentially multiple) sketches containing it
    private final LinkedHashMap<ResolvedJavaMethod,LinkedHashSet<S>> sketchesByMethod
            = new LinkedHashMap<>();

    /**
     * Negating Long.compare puts larger sums first: for sums 10 and 30, comparing the first to the
     * second yields 1, so the sketch with 30 polls first.
     */
    public SketchSet() {
        // Sorted from hottest to coldest.
        this.hotQueue = new PriorityQueue<>((a, b) -> -Long.compare(a.getHotnessSum(), b.getHotnessSum()));
        this.deferredSketches = new LinkedHashSet<>();
        this.sketchByMethod = new LinkedHashMap<>();
    }

    /**
     * Creates the per-method set lazily on first use, so callers can always add to the returned
     * set.
     */
    private LinkedHashSet<S> sketchesFor(ResolvedJavaMethod method) {
        var table = sketchesByMethod;
        var slot = table.get(method);

        if (slot == null) {
            slot = new LinkedHashSet<>();
            table.put(method, slot);
        }
        return slot;
    }

    private void addToIndex(ResolvedJavaMethod method, S sketch) {
        sketchesFor(method).add(sketch);
    }

    /**
     * Drops the method's entry once its set empties, so the index never holds empty sets; a method
     * with no entry is ignored.
     */
    private void removeFromIndex(ResolvedJavaMethod method, S sketch) {
        var slot = sketchesByMethod.get(method);
        if (slot != null) {
            slot.remove(sketch);
            if (slot.isEmpty()) {
                sketchesByMethod.remove(method);
            }
        }
    }

    /**
     * A root method may own only one sketch, whether queued or deferred, so a second registration
     * throws. Every method in the sketch, its root included, is indexed to it.
     */
    private void register(S sketch, boolean isDeferred) {
        var m = sketch.getMethod();
        if (sketchByMethod.containsKey(m)) {
            throw new GraalError("Sketch set already contains sketch " +
                    sketchByMethod.get(m) + " for method " + m);
        }
        sketchByMethod.put(m, Pair.create(sketch, isDeferred));

        /*
         * map every method appearing in the sketch to the set of sketches containing it
         */
        for (var x : sketch.getMethods()) {
            addToIndex(x, sketch);
        }
    }

    public void addSketch(S sketch) {
        register(sketch, false);
        hotQueue.add(sketch);
    }

    /**
     * Deferred sketches are registered and indexed but kept out of hotQueue, so pollHottest never
     * returns them unless they are promoted.
     */
    public void addDeferredSketch(S sketch) {
        register(sketch, true);
        deferredSketches.add(sketch);
    }

    /**
     * Removal is keyed on the sketch's root method. It returns false when no sketch is registered
     * for that method, and then changes nothing.
     */
    public boolean removeSketch(S sketch) {
        var m = sketch.getMethod();
        if (sketchByMethod.remove(m) != null) {
            for (var x : sketch.getMethods()) {
                removeFromIndex(x, sketch);
            }
            hotQueue.remove(sketch);
            return true;
        }
        return false;
    }

    /**
     * Must be called only when isQueueEmpty is false, since peek yields null on an empty queue.
     * The sketch is unregistered, unindexed and dequeued before it is returned.
     */
    public S pollHottest() {
        var hottest = hotQueue.peek();
        GraalError.guarantee(sketchByMethod.remove(hottest.getMethod()) != null,
                "Sketch set must contain a sketch for the method of the hottest sketch.");
        for (var coord : hottest.getMethods()) {
            removeFromIndex(coord, (S)hottest);
        }
        hotQueue.remove(hottest);
        return hottest;
    }

    /**
     * PriorityQueue does not reorder an element whose hotness changed, so removing and re-adding
     * restores the order. Sketches not in the queue, such as deferred ones, are left out and
     * return false.
     */
    private boolean requeue(S sketch) {
        if (hotQueue.remove(sketch)) {
            hotQueue.add(sketch);
            return true;
        }
        return false;
    }

    /**
     * Gathers every node for the sketch's root method across all indexed sketches, then tests them
     * from the largest subtree hotness sum down. For each node that passes, it grafts there,
     * reindexes the other sketch and counts it. It returns that count, which is 0 when no sketch
     * contains the method.
     */
    public int applyPredicate(S sketch, BiPredicate<S, Sketch.SketchNode> predicate, boolean noPromotion) {
        // The sketch must not already be part of this set.
        assert sketchByMethod.values().stream().noneMatch(s -> s.getLeft() == sketch) : sketch;

        var sketches = sketchesByMethod.get(sketch.getMethod());
        if (sketches == null) {
            return 0;
        }

        var ordered = new PriorityQueue<Pair<S, Sketch.SketchNode>>(
                new Comparator<>() {
                    @Override
                    public int compare(Pair<S, Sketch.SketchNode> pair, Pair<S, Sketch.SketchNode> otherPair) {
                        var first = pair.getRight();
                        var second = otherPair.getRight();
                        return -Long.compare(first.getSubtreeHotnessSum(), second.getSubtreeHotnessSum());
                    }
                });

        for (var other : sketches) {
            // One sketch can contribute several nodes for the same method, and each one is tested
            // on its own.
            for (var otherNode : other.nodesFor(sketch.getMethod())) {
                ordered.add(Pair.create(other, otherNode));
            }
        }

        int count = 0;
        var modifiedSketches = new LinkedHashSet<S>();
        while (!ordered.isEmpty()) {
            var other = ordered.poll();
            var otherSketch = other.getLeft();
            var otherNode = other.getRight();

            if (predicate.test(otherSketch, otherNode)) {
                sketch.graftNode(otherSketch, otherNode);
                // Re-indexing every method of otherSketch keeps sketchesByMethod in step with the
                // graft; adding a pair that is already present leaves its set unchanged.
                for (var x : otherSketch.getMethods()) {
                    addToIndex(x, otherSketch);
                }
                count++;
                modifiedSketches.add(otherSketch);
                // promote the sketch once we grafted into it
                if (isDeferred(otherSketch) && !noPromotion) {
                    promote(otherSketch);
                }
            }
        }

        // Each modified sketch is requeued once, after all grafts, so its queue position reflects
        // its final hotness; sketches still deferred stay out of the queue.
        for (var otherSketch : modifiedSketches) {
            requeue(otherSketch);
        }

        return count;
    }

    /**
     * Grafts only where another sketch has this method at a root node. When no graft happens, the
     * sketch is registered as deferred if mustDefer is set, otherwise as queued. Passing mustDefer
     * as noPromotion means a deferred insert never promotes another sketch.
     */
    public void insert(S sketch, boolean mustDefer) {
        var count = applyPredicate(sketch, (other, node) -> node.isRoot(), mustDefer);
        if (count == 0) {
            if (mustDefer) {
                addDeferredSketch(sketch);
            } else {
                addSketch(sketch);
            }
        }
    }


    /**
     * Counts registered sketches, both queued and deferred; isQueueEmpty looks at queued ones
     * only.
     */
    public int size() {
        return sketchByMethod.size();
    }

    public boolean isEmpty() {
        return sketchByMethod.size() == 0;
    }

    public boolean isQueueEmpty() {
        return hotQueue.isEmpty();
    }

    /**
     * Answers false for a sketch whose method is not registered.
     */
    private boolean isDeferred(S sketch) {
        var p = sketchByMethod.get(sketch.getMethod());
        return (p != null) ? p.getRight() : false;
    }

    /**
     * Rewrites the method's entry with the deferred flag false and queues the sketch; its index
     * entries stay as they are.
     */
    private void promote(S sketch) {
        deferredSketches.remove(sketch);
        sketchByMethod.put(sketch.getMethod(), Pair.create(sketch, false));
        hotQueue.add(sketch);
    }

    /** Set view of the methods of the deferred sketches */
    @SuppressWarnings("unchecked")
    public Set<M> getMethods() {
        // A live view over deferredSketches, yielding each deferred sketch's root method in
        // insertion order. contains scans linearly, and the iterator has no remove support.
        return new AbstractSet<M>() {
            @Override
            public Iterator<M> iterator() {
                return new Iterator<M>() {
                    private final Iterator<S> sketchIterator = deferredSketches.iterator();

                    @Override
                    public boolean hasNext() {
                        return sketchIterator.hasNext();
                    }

                    @Override
                    public M next() {
                        return sketchIterator.next().getMethod();
                    }
                };
            }

            @Override
            public int size() {
                return deferredSketches.size();
            }
        };
    }

    /** Read-only Map view of method -> deferred sketch */
    @SuppressWarnings("unchecked")
    public Map<M, S> getSketchMap() {
        // Entries are built on each iteration step from deferredSketches, so the view follows
        // later changes. Lookups such as get scan the entries linearly, and the map cannot be
        // modified through it.
        return new AbstractMap<M, S>() {
            @Override
            public Set<Map.Entry<M, S>> entrySet() {
                return new AbstractSet<Map.Entry<M, S>>() {
                    @Override
                    public Iterator<Map.Entry<M, S>> iterator() {
                        return new Iterator<Map.Entry<M, S>>() {
                            private final Iterator<S> sketchIterator = deferredSketches.iterator();

                            @Override
                            public boolean hasNext() {
                                return sketchIterator.hasNext();
                            }

                            @Override
                            public Map.Entry<M, S> next() {
                                var sketch = sketchIterator.next();
                                return new SimpleEntry<>((M)sketch.getMethod(), sketch);
                            }
                        };
                    }

                    @Override
                    public int size() {
                        return deferredSketches.size();
                    }
                };
            }
        };
    }

    /**
     * Adds every registered sketch, queued and deferred, to one graph, in the order the methods
     * were registered.
     */
    public Graph buildGraph(DebugContext debug) {
        var gph = new Graph(debug.getOptions(), debug);
        sketchByMethod.keySet().forEach(key -> sketchByMethod.get(key).getLeft().addToGraph(gph));
        return gph;
    }


    public void dumpGraph(DebugContext debug, String label) {
        var gph = buildGraph(debug);
        debug.forceDump(gph, label);
    }

    @Override
    public void dump(DebugContext debug, String label) {
        // Dumps each sketch separately, with the label suffixed by the root method in brackets,
        // for example label[p.C.m].
        sketchByMethod.keySet().forEach(key -> sketchByMethod.get(key).getLeft().dumpSketch(debug, label + "[" + key.format("%H.%n") + "]"));
    }
}
