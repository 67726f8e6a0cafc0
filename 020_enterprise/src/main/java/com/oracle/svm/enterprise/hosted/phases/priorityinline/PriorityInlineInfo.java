/*
 * Holds mutable per-callsite state for priority inlining: forced and exhausted flags, depth, call
 * and inline counters, an escape analysis state, and probabilities keyed by call tree node.
 * Callers reach it through from, which reads the data attached to an InlineCallsite.
 */
package com.oracle.svm.enterprise.hosted.phases.priorityinline;

import java.util.HashMap;
import java.util.Map;

import com.oracle.graal.phases.preciseinline.priorityinline.InlineCallsite;
import com.oracle.graal.phases.preciseinline.priorityinline.InlineData;
import com.oracle.graal.phases.preciseinline.priorityinline.nodes.CallTreeNode;
import com.oracle.svm.enterprise.hosted.phases.priorityinline.InterproceduralPartialEscapeAnalysisPhase.InvocationState;

public class PriorityInlineInfo extends InlineData {

  /**
   * The cast throws ClassCastException if the callsite carries data of another InlineData type.
   */
  static PriorityInlineInfo from(InlineCallsite source) {
    return (PriorityInlineInfo) source.getData();
  }

  PriorityInlineInfo() {
    forced = false;
    exhausted = false;
    depth = 0;
    callCount = 0;
    inlineCount = 0;
    escapeAnalysis = null;
  }

  public void setEscapeAnalysis(InvocationState escapeAnalysis) {
    this.escapeAnalysis = escapeAnalysis;
  }

  /**
   * Setting a probability for a node already present replaces the earlier value.
   */
  private final Map<CallTreeNode, Double> probabilities = new HashMap<>();
  private boolean forced;
  private boolean exhausted;
  private int depth;
  private int callCount;
  private int inlineCount;
  private InvocationState escapeAnalysis;

  public int getInlineCount() {
    return inlineCount;
  }

  public void incrementInlineCount() {
    this.inlineCount++;
  }

  public void incrementDepth() {
    depth++;
  }

  public void incrementCallCount() {
    callCount++;
  }

  public boolean isForced() {
    return forced;
  }

  public boolean isExhausted() {
    return exhausted;
  }

  public int getDepth() {
    return depth;
  }

  public int getCallCount() {
    return callCount;
  }

  public void setForced(boolean forced) {
    this.forced = forced;
  }

  public void setExhausted(boolean exhausted) {
    this.exhausted = exhausted;
  }

  /**
   * Only callCount is cleared; depth and inlineCount keep their values.
   */
  public void resetCallCount() {
    callCount = 0;
  }

  public InvocationState getEscapeAnalysis() {
    return this.escapeAnalysis;
  }

  /**
   * Returns null, not zero, for a node whose probability was never set, so callers must check
   * before unboxing.
   */
  public Double getProbability(CallTreeNode node) {
    return probabilities.get(node);
  }

  public void setProbability(CallTreeNode node, double probability) {
    probabilities.put(node, probability);
  }
}
