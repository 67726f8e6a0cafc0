/*
 * Holds the string names of the commands a client can send and the parameter keys each command
 * carries, with one nested holder class per command. Some commands take no keys, and several reuse
 * the same key string: "node-id" appears in every expand command that targets a single node,
 * "method-id" in both InspectMethod and ExpandCaller, and "caller-id" and "invoke-id" in both
 * ExpandCallee and ExpandCaller.
 */
package com.oracle.graal.pointsto.inspect;

/**
 * All supported "commands" from client.
 */
class InspectCommands {

    static class InspectMethod {
        static final String command = "inspect-method";
        static final String methodId = "method-id";
    }

    static class InspectField {
        static final String command = "inspect-field";
        static final String fieldId = "field-id";
    }

    static class InspectAllInstantiated {
        static final String command = "inspect-all-instantiated";
    }

    static class InspectAllSynchronized {
        static final String command = "inspect-all-synchronized";
    }

    /**
     * Takes a source and a target id plus a same-state key, so one request names both ends of the
     * path.
     */
    static class InspectShortestPath {
        static final String command = "inspect-shortest-path";
        static final String sourceId = "source-id";
        static final String targetId = "target-id";
        static final String sameState = "same-state";
    }

    static class ExpandInputs {
        static final String command = "expand-inputs";
        static final String nodeId = "node-id";
    }

    static class ExpandUses {
        static final String command = "expand-uses";
        static final String nodeId = "node-id";
    }

    static class ExpandObservers {
        static final String command = "expand-observers";
        static final String nodeId = "node-id";
    }

    /**
     * Unlike the plural expand-inputs, this command names one specific input of the node through
     * input-id, alongside node-id.
     */
    static class ExpandInput {
        static final String command = "expand-input";
        static final String nodeId = "node-id";
        static final String inputId = "input-id";
    }

    static class ExpandReceiver {
        static final String command = "expand-receiver";
        static final String nodeId = "node-id";
        static final String receiverId = "receiver-id";
    }

    static class ExpandUse {
        static final String command = "expand-use";
        static final String nodeId = "node-id";
        static final String useId = "use-id";
    }

    static class ExpandObserver {
        static final String command = "expand-observer";
        static final String nodeId = "node-id";
        static final String observerId = "observer-id";
    }

    /**
     * A callee is identified by three keys together: the caller, the invoke inside it, and the
     * callee itself.
     */
    static class ExpandCallee {
        static final String command = "expand-callee";
        static final String callerId = "caller-id";
        static final String invokeId = "invoke-id";
        static final String calleeId = "callee-id";
    }

    static class ExpandCaller {
        static final String command = "expand-caller";
        static final String methodId = "method-id";
        static final String callerId = "caller-id";
        static final String invokeId = "invoke-id";
    }

    /**
     * The two list commands carry no parameter keys, only the command name.
     */
    static class GetMethodList {
        static final String command = "get-method-list";
    }

    static class GetFieldList {
        static final String command = "get-field-list";
    }

}
