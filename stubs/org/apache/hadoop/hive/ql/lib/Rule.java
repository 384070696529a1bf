// Stand-in for the host engine's Rule: matches a walk stack at a cost (negative: no match).
package org.apache.hadoop.hive.ql.lib;

import java.util.Stack;

import org.apache.hadoop.hive.ql.parse.SemanticException;

public interface Rule {
  int cost(Stack<Node> stack) throws SemanticException;
}
