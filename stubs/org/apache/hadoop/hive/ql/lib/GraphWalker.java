// Stand-in for the host engine's GraphWalker: walks a graph from its start nodes.
package org.apache.hadoop.hive.ql.lib;

import java.util.Collection;
import java.util.HashMap;

import org.apache.hadoop.hive.ql.parse.SemanticException;

public interface GraphWalker {
  void startWalking(Collection<Node> startNodes, HashMap<Node, Object> nodeOutput)
      throws SemanticException;
}
