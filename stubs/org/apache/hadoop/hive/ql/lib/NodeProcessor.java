// Stand-in for the host engine's NodeProcessor: the work done for one dispatched node.
package org.apache.hadoop.hive.ql.lib;

import java.util.Stack;

import org.apache.hadoop.hive.ql.parse.SemanticException;

public interface NodeProcessor {
  Object process(Node nd, Stack<Node> stack, NodeProcessorCtx procCtx, Object... nodeOutputs)
      throws SemanticException;
}
