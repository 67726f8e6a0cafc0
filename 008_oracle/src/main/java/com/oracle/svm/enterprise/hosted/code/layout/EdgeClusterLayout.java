package com.oracle.svm.enterprise.hosted.code.layout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.oracle.svm.hosted.meta.HostedMethod;

/**
 * Joins methods along the call edges, heaviest edge first: the cluster of the callee is appended
 * to the cluster of the caller. The clusters follow each other by their hottest method, and the
 * unprofiled methods come last.
 */
public final class EdgeClusterLayout extends CodeLayoutBase implements CodeLayoutOrder {
    EdgeClusterLayout(Map<HostedMethod, Map<HostedMethod, Long>> callerCalleeCounts, Set<HostedMethod> methods) {
        super(callerCalleeCounts, methods);
    }

    private record Edge(HostedMethod caller, HostedMethod callee, long count) {
    }

    @Override
    public List<HostedMethod> orderMethods() {
        Map<HostedMethod, List<HostedMethod>> clusterOf = new HashMap<>();
        Map<HostedMethod, Long> hotness = new HashMap<>();
        for (var profiled : profiledMethods) {
            List<HostedMethod> cluster = new ArrayList<>();
            cluster.add(profiled.getLeft());
            clusterOf.put(profiled.getLeft(), cluster);
            hotness.put(profiled.getLeft(), profiled.getRight());
        }
        List<Edge> edges = new ArrayList<>();
        callerCalleeCounts.forEach((caller, callees) -> callees.forEach((callee, count) -> edges.add(new Edge(caller, callee, count))));
        edges.sort(Comparator.comparingLong(Edge::count).reversed());
        for (Edge edge : edges) {
            List<HostedMethod> callerCluster = clusterOf.get(edge.caller());
            List<HostedMethod> calleeCluster = clusterOf.get(edge.callee());
            if (callerCluster == null || calleeCluster == null || callerCluster == calleeCluster) {
                continue;
            }
            callerCluster.addAll(calleeCluster);
            calleeCluster.forEach(m -> clusterOf.put(m, callerCluster));
        }
        List<List<HostedMethod>> clusters = new ArrayList<>();
        for (var profiled : profiledMethods) {
            List<HostedMethod> cluster = clusterOf.get(profiled.getLeft());
            if (!clusters.contains(cluster)) {
                clusters.add(cluster);
            }
        }
        clusters.sort(Comparator.comparingLong((List<HostedMethod> c) -> c.stream().mapToLong(hotness::get).max().orElse(0)).reversed());
        List<HostedMethod> result = new ArrayList<>();
        clusters.forEach(result::addAll);
        result.addAll(unprofiledMethods);
        checkOrderSize(result);
        return result;
    }
}
