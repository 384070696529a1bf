// Stand-in for the host engine's DefaultRuleDispatcher: the cheapest matching rule's processor, else the default.
package org.apache.hadoop.hive.ql.lib;

import java.util.Map;
import java.util.Stack;

import org.apache.hadoop.hive.ql.parse.SemanticException;

public class DefaultRuleDispatcher implements Dispatcher {
  private final NodeProcessor defaultProc;
  private final Map<Rule, NodeProcessor> rules;
  private final NodeProcessorCtx procCtx;

  public DefaultRuleDispatcher(NodeProcessor defaultProc, Map<Rule, NodeProcessor> rules,
      NodeProcessorCtx procCtx) {
    this.defaultProc = defaultProc;
    this.rules = rules;
    this.procCtx = procCtx;
  }

  @Override
  public Object dispatch(Node nd, Stack<Node> stack, Object... nodeOutputs)
      throws SemanticException {
    NodeProcessor proc = defaultProc;
    int best = Integer.MAX_VALUE;
    if (rules != null) {
      for (Map.Entry<Rule, NodeProcessor> e : rules.entrySet()) {
        int cost = e.getKey().cost(stack);
        // Ties keep the first rule met in this stub; the library's dispatcher compares with <= and
        // so takes the last.
        if (cost >= 0 && cost < best) {
          best = cost;
          proc = e.getValue();
        }
      }
    }
    return proc == null ? null : proc.process(nd, stack, procCtx, nodeOutputs);
  }
}
