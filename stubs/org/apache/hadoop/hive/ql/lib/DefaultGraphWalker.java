// Stand-in for the host engine's DefaultGraphWalker: depth first, children dispatched before parents.
package org.apache.hadoop.hive.ql.lib;

import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.hadoop.hive.ql.parse.SemanticException;

public class DefaultGraphWalker implements GraphWalker {
  protected final Dispatcher dispatcher;

  public DefaultGraphWalker(Dispatcher disp) {
    this.dispatcher = disp;
  }

  @Override
  public void startWalking(Collection<Node> startNodes, HashMap<Node, Object> nodeOutput)
      throws SemanticException {
    // Tracked by identity: equal but distinct nodes are each dispatched.
    Map<Node, Object> done = new IdentityHashMap<Node, Object>();
    for (Node nd : startNodes) {
      walk(nd, new Stack<Node>(), done, nodeOutput);
    }
  }

  private void walk(Node nd, Stack<Node> stack, Map<Node, Object> done,
      HashMap<Node, Object> nodeOutput) throws SemanticException {
    if (done.containsKey(nd)) {
      return;
    }
    stack.push(nd);
    List<? extends Node> children = nd.getChildren();
    Object[] outputs = new Object[children == null ? 0 : children.size()];
    for (int i = 0; i < outputs.length; i++) {
      Node child = children.get(i);
      walk(child, stack, done, nodeOutput);
      outputs[i] = done.get(child);
    }
    Object out = dispatcher.dispatch(nd, stack, outputs);
    done.put(nd, out);
    if (nodeOutput != null) {
      nodeOutput.put(nd, out);
    }
    stack.pop();
  }
}
