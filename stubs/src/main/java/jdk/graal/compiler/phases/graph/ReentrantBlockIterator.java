// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.graalvm.collections.EconomicMap;

import jdk.graal.compiler.core.common.cfg.CFGLoop;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.cfg.HIRBlock;

/**
 * Walks the blocks from a start block along their successors, handing each block the state its
 * predecessor left. This stand-in visits each block once, in the order it is reached, and does not
 * merge or loop.
 */
public class ReentrantBlockIterator {

    /** What a walk does with the state at each block. */
    public static class BlockIteratorClosure<StateT> {
        protected StateT getInitialState() {
            return null;
        }

        protected StateT processBlock(HIRBlock block, StateT currentState) {
            return currentState;
        }

        protected StateT merge(HIRBlock merge, List<StateT> states) {
            return states.getFirst();
        }

        /**
         * The same object goes to every successor, so branches share one state unless a subclass
         * copies it.
         */
        protected StateT cloneState(StateT oldState) {
            return oldState;
        }

        protected List<StateT> processLoop(CFGLoop<HIRBlock> loop, StateT initialState) {
            return new ArrayList<>();
        }
    }

    /** The states at the back edges and at the exits of a loop. */
    public static class LoopInfo<StateT> {
        public final List<StateT> endStates;
        public final List<StateT> exitStates;

        public LoopInfo(int endCount, int exitCount) {
            this.endStates = new ArrayList<>(endCount);
            this.exitStates = new ArrayList<>(exitCount);
        }
    }

    public static <StateT> void apply(BlockIteratorClosure<StateT> closure, HIRBlock start) {
        apply(closure, start, closure.getInitialState(), null);
    }

    /** Walks from the start block, not past blocks the predicate stops at; answers the state at the end of each block. */
    public static <StateT> EconomicMap<FixedNode, StateT> apply(BlockIteratorClosure<StateT> closure, HIRBlock start, StateT initialState, Predicate<HIRBlock> stopAtBlock) {
        EconomicMap<FixedNode, StateT> endStates = EconomicMap.create();
        Set<HIRBlock> visited = new HashSet<>();
        Deque<HIRBlock> blocks = new ArrayDeque<>();
        Deque<StateT> states = new ArrayDeque<>();
        blocks.push(start);
        states.push(initialState);
        while (!blocks.isEmpty()) {
            HIRBlock block = blocks.pop();
            StateT state = states.pop();
            // A block reached twice runs only with the first state popped for it; merge is never
            // called.
            if (!visited.add(block)) {
                continue;
            }
            if (block != start && stopAtBlock != null && stopAtBlock.test(block)) {
                endStates.put(block.getBeginNode(), state);
                continue;
            }
            StateT end = closure.processBlock(block, state);
            endStates.put((FixedNode) block.getEndNode(), end);
            for (int i = 0; i < block.getSuccessorCount(); i++) {
                blocks.push(block.getSuccessorAt(i));
                states.push(closure.cloneState(end));
            }
        }
        return endStates;
    }
}
