// Stand-in for the host engine's Node: a vertex of a walked graph (here, expression trees).
package org.apache.hadoop.hive.ql.lib;

import java.util.List;

public interface Node {
  List<? extends Node> getChildren();
}
