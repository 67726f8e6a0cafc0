/*
 * Walks every object of the image heap and the collected heap, and all thread stacks, and answers
 * layout queries such as instance size and whether an object is a primitive array. Each walk is
 * wrapped in a JavaVMOperation that runs at a safepoint: the caller enqueues it and then reads the
 * success flag the operation stored while running. Stack walking is driven by a StackWalkVisitor
 * subclass, which records the current thread and frame pointers in its fields so that its
 * reference callbacks can read them. HeapWalkerAccess forwards its calls to the owning HeapWalker,
 * whose run-time instance is the ImageSingletons entry.
 */
package com.oracle.svm.enterprise.core.heapdump;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.NeverInline;
import com.oracle.svm.core.heap.RestrictHeapAccess;
import com.oracle.svm.core.heap.UnknownObjectField;
import com.oracle.svm.core.code.CodeInfo;
import com.oracle.svm.core.code.CodeInfoTable;
import com.oracle.svm.core.deopt.DeoptimizedFrame;
import com.oracle.svm.core.heap.Heap;
import com.oracle.svm.core.heap.ObjectReferenceVisitor;
import com.oracle.svm.core.heap.ObjectVisitor;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.hub.InteriorObjRefWalker;
import com.oracle.svm.core.hub.LayoutEncoding;
import com.oracle.svm.core.snippets.KnownIntrinsics;
import com.oracle.svm.core.stack.JavaStackWalker;
import com.oracle.svm.core.stack.StackFrameVisitor;
import com.oracle.svm.core.thread.JavaVMOperation;
import com.oracle.svm.core.thread.VMOperation;
import com.oracle.svm.core.thread.VMThreads;

import jdk.graal.compiler.word.Word;
import org.graalvm.nativeimage.CurrentIsolate;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.IsolateThread;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.c.function.CodePointer;
import org.graalvm.word.Pointer;
import org.graalvm.word.WordFactory;

/**
 * Supports walking the heap and the thread stacks, and provides basic queries on the layout of
 * objects.
 */
public class HeapWalker {

    /** The image heap bytes, set when the image is built. */
    @UnknownObjectField(types = {byte[].class}) //
    private byte[] heapBytes;
    /**
     * Created once per walker and bound to it; handed out by getAccessor.
     */
    private final HeapWalkerAccess accessor = new HeapWalkerAccess(this);

    /**
     * Package-private; code obtains the registered instance through getInstance.
     */
    HeapWalker() {
        super();
    }

    public static HeapWalker getInstance() {
        return ImageSingletons.lookup(HeapWalker.class);
    }

    /** Set the heapBytes field to the byte array containing all the objects in the image heap. */
    @Platforms(Platform.HOSTED_ONLY.class)
    public void setHeapBytes(byte[] bytes) {
        // Runs only at image build time; the array is then stored in the image and returned by
        // getHeapBytes at run time.
        this.heapBytes = bytes;
    }

    /** Top level method for iterating all the objects in the heap. */
    public boolean walkHeap(ObjectVisitor imageHeapVisitor, ObjectVisitor collectedHeapVisitor) {
        // A new operation per walk, since each operation holds its own result flag.
        final HeapObjectsWalkOperation operation = new HeapObjectsWalkOperation(imageHeapVisitor, collectedHeapVisitor);
        return walkHeapWith(operation);
    }

    @RestrictHeapAccess(access = RestrictHeapAccess.Access.NO_ALLOCATION, reason = "Iterating the heap must not allocate in the heap.")
    boolean walkHeapWith(HeapWalker.HeapObjectsWalkOperation operation) {
        // The flag is only meaningful after enqueue has run the operation; before that it holds
        // the default false.
        operation.enqueue();
        return operation.getSucceeded();
    }

    /** Return the number of bytes necessary to store an instance of the class. */
    public int instanceSize(Class<?> clazz) {
        // The hub's layout encoding tells instance classes apart from arrays and other kinds.
        final DynamicHub hub = DynamicHub.fromClass(clazz);
        final int layoutEncoding = hub.getLayoutEncoding();
        // Only instance layouts have a fixed size; arrays and other non-instance classes give 0.
        return LayoutEncoding.isInstance(layoutEncoding)
                        ? (int) LayoutEncoding.getInstanceSize(layoutEncoding).rawValue()
                        : 0;
    }

    boolean isPrimitiveArray(Object object) {
        // Reads the object's hub directly from the object.
        final DynamicHub hub = KnownIntrinsics.readHub(object);
        return LayoutEncoding.isPrimitiveArray(hub.getLayoutEncoding());
    }

    /**
     * Return true if the input argument object is a char array, a byte array, a int array, a long
     * array, a boolean array, a short array, a double array, or a float array, return false
     * otherwise.
     */
    public boolean isPrimitiveArrayValue(Object object) {
        // The layout check runs first; the instanceof checks then restrict a true result to the
        // eight Java primitive array types.
        return isPrimitiveArray(object)
                        && (object instanceof char[] ||
                                        object instanceof byte[] ||
                                        object instanceof int[] ||
                                        object instanceof long[] ||
                                        object instanceof boolean[] ||
                                        object instanceof short[] ||
                                        object instanceof double[] ||
                                        object instanceof float[]);
    }

    /**
     * The returned address is untracked, so the garbage collector does not update it if the object
     * moves.
     */
    public Pointer toUntrackedPointer(Object object) {
        return Word.objectToUntrackedPointer(object);
    }

    public byte[] getHeapBytes() {
        return heapBytes;
    }

    /** Visit all the stack frames in all stacks. */
    public boolean walkStacks(StackWalkVisitor stackVisitor) {
        // The visitor's walkAllStacks runs inside the operation at a safepoint, so the other
        // threads are stopped while their stacks are walked.
        final StacksWalkOperation operation = new HeapWalker.StacksWalkOperation(stackVisitor);
        operation.enqueue();
        return operation.getSucceeded();
    }

    /** Do not use the constructor directly, instead use HeapWalker.walkHeap(...). */
    private static final class HeapObjectsWalkOperation extends JavaVMOperation {
        /**
         * Applied to each object of the image heap.
         */
        private final ObjectVisitor imageHeapVisitor;
        private final ObjectVisitor collectedHeapVisitor;
        /**
         * Written by walkObjects during the operation and read by the enqueuing thread afterwards.
         */
        boolean succeeded;

        HeapObjectsWalkOperation(ObjectVisitor imageHeapVisitor, ObjectVisitor collectedHeapVisitor) {
            // SAFEPOINT makes the operation run while the other threads are stopped, so the heap
            // does not change during the walk.
            super("HeapDumpUtils.WalkHeapObjectsOperation", VMOperation.SystemEffect.SAFEPOINT);
            this.imageHeapVisitor = imageHeapVisitor;
            this.collectedHeapVisitor = collectedHeapVisitor;
        }

        @Override
        public void operate() {
            walkObjects();
        }

        /**
         * The && short-circuits: if the image heap walk returns false, the collected heap is not
         * walked and the result is false.
         */
        @RestrictHeapAccess(access = RestrictHeapAccess.Access.NO_ALLOCATION, reason = "Do not allocate while walking the heap.")
        private void walkObjects() {
            /* Walk all objects in the image heap, then in the collected heap. */
            succeeded = Heap.getHeap().walkImageHeapObjects(imageHeapVisitor) &&
                            Heap.getHeap().walkCollectedHeapObjects(collectedHeapVisitor);
        }

        private boolean getSucceeded() {
            return succeeded;
        }
    }

    /** Do not use the constructor directly, instead use HeapWalker.walkStacks(...). */
    private static final class StacksWalkOperation extends JavaVMOperation {
        /**
         * Supplies both the loop over all stacks and the per-frame callbacks.
         */
        private final StackWalkVisitor stackVisitor;
        private boolean succeeded;

        StacksWalkOperation(StackWalkVisitor stackVisitor) {
            super("HeapDumpUtils.WalkStacksOperation", VMOperation.SystemEffect.SAFEPOINT);
            this.stackVisitor = stackVisitor;
        }

        @Override
        public void operate() {
            walkStacks();
        }

        /**
         * The result is whatever the visitor's walkAllStacks returns.
         */
        @RestrictHeapAccess(access = RestrictHeapAccess.Access.NO_ALLOCATION, reason = "Do not allocate while walking thread stacks.")
        private void walkStacks() {
            succeeded = stackVisitor.walkAllStacks();
        }

        private boolean getSucceeded() {
            return succeeded;
        }
    }

    /**
     * Subclasses implement the object reference callback and can query the current thread, stack
     * and code pointers and deoptimized frame through the protected getters while visitFrame walks
     * a frame's references.
     */
    public static abstract class StackWalkVisitor extends StackFrameVisitor implements ObjectReferenceVisitor {
        /**
         * Thread whose stack is being walked.
         */
        private IsolateThread thread;
        /**
         * Stack pointer of the first frame of the current thread's walk; null until visitFrame
         * sets it for threads other than the caller.
         */
        private Pointer stackPointer;
        /**
         * Stack pointer of the frame most recently visited.
         */
        private Pointer lastStackPointer;
        private CodePointer codePointer;
        private DeoptimizedFrame deoptFrame;

        protected IsolateThread getThread() {
            return thread;
        }

        protected Pointer getStackPointer() {
            return stackPointer;
        }

        protected Pointer getLastStackPointer() {
            return lastStackPointer;
        }

        protected CodePointer getCodePointer() {
            return codePointer;
        }

        protected DeoptimizedFrame getDeoptFrame() {
            return deoptFrame;
        }

        /**
         * Must keep a frame of its own, because it reads its caller's stack pointer.
         */
        @NeverInline("Starting a stack walk in the caller frame")
        protected boolean walkAllStacks() {
            thread = CurrentIsolate.getCurrentThread();
            // The walk of the current thread starts at the caller's frame, so this method's own
            // frame is skipped.
            stackPointer = KnownIntrinsics.readCallerStackPointer();
            JavaStackWalker.walkCurrentThread(stackPointer, this);

            // Other threads are walked only in multi-threaded images.
            if (SubstrateOptions.MultiThreaded.getValue()) {
                for (IsolateThread vmThread = VMThreads.firstThread(); vmThread.isNonNull(); vmThread = VMThreads.nextThread(vmThread)) {
                    // The current thread was already walked from the caller's stack pointer above.
                    if (vmThread == CurrentIsolate.getCurrentThread()) {
                        /* Already did the current thread. */
                        continue;
                    }
                    thread = vmThread;
                    // Resetting per thread lets visitFrame record this thread's first frame and
                    // keeps pointers from the previous thread out of its callbacks.
                    stackPointer = WordFactory.nullPointer();
                    lastStackPointer = WordFactory.nullPointer();
                    codePointer = WordFactory.nullPointer();
                    deoptFrame = null;
                    // Walks vmThread's frames, calling visitFrame for each.
                    JavaStackWalker.walkThread(vmThread, this);
                }
            }
            // Returns true regardless of what the individual stack walks returned.
            return true;
        }

        @Override
        public boolean visitFrame(Pointer starterStackPointer, CodePointer starterCodePointer, CodeInfo info, DeoptimizedFrame deoptFrame) {
            // Only the first frame of a thread sets stackPointer, since it was reset to null; for
            // the current thread it already holds the caller's stack pointer.
            if (stackPointer.isNull()) {
                stackPointer = starterStackPointer;
            }
            // The fields are updated before the references are visited, so the reference callbacks
            // see this frame's data.
            lastStackPointer = starterStackPointer;
            codePointer = starterCodePointer;
            this.deoptFrame = deoptFrame;
            // Visits the object references held in this frame with this visitor; its boolean
            // result becomes the frame's result.
            return CodeInfoTable.visitObjectReferences(starterStackPointer, starterCodePointer, info, deoptFrame, this);
        }
    }

    /**
     * Returns the single access object created with this walker.
     */
    public HeapWalkerAccess getAccessor() {
        return accessor;
    }

    /**
     * Each method delegates to the owning walker or to a layout helper.
     */
    public static class HeapWalkerAccess {
        private final HeapWalker owner;

        HeapWalkerAccess(HeapWalker owner) {
            this.owner = owner;
        }

        public byte[] getHeapBytes() {
            return owner.getHeapBytes();
        }

        public int getInstanceSize(Class<?> clazz) {
            return owner.instanceSize(clazz);
        }

        public boolean isPrimitiveArrayValue(Object object) {
            return owner.isPrimitiveArrayValue(object);
        }

        public boolean isPrimitiveArray(Object object) {
            return owner.isPrimitiveArray(object);
        }

        public Pointer toUntrackedPointer(Object object) {
            return owner.toUntrackedPointer(object);
        }

        /**
         * A null object counts as 0 bytes; otherwise the size comes from the object's layout
         * encoding.
         */
        public long getObjectSize(Object object) {
            return (object == null) ? 0L : LayoutEncoding.getSizeFromObject(object).rawValue();
        }

        public boolean walkHeap(ObjectVisitor imageHeapVisitor, ObjectVisitor collectedHeapVisitor) {
            return owner.walkHeap(imageHeapVisitor, collectedHeapVisitor);
        }

        /**
         * Visits the references stored inside obj with visitor, without allocating.
         */
        @RestrictHeapAccess(access = RestrictHeapAccess.Access.NO_ALLOCATION, reason = "Iterating the heap must not allocate in the heap.")
        public boolean walkObject(Object obj, ObjectReferenceVisitor visitor) {
            return InteriorObjRefWalker.walkObject(obj, visitor);
        }

        public boolean walkStacks(StackWalkVisitor stackVisitor) {
            return owner.walkStacks(stackVisitor);
        }
    }
}
