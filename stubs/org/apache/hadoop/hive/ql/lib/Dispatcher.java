// Stand-in for the host engine's Dispatcher: routes a walked node to its processor.
package org.apache.hadoop.hive.ql.lib;

import java.util.Stack;

import org.apache.hadoop.hive.ql.parse.SemanticException;

public interface Dispatcher {
  Object dispatch(Node nd, Stack<Node> stack, Object... nodeOutputs) throws SemanticException;
}
