// Stand-in for the host store's BsonNode: one named step of a path into a stored BSON document.
package org.bson.util;

import java.io.IOException;
import java.io.Serializable;

public class BsonNode implements Serializable {
  private final String name;

  public BsonNode(String name) {
    this.name = name;
  }

  /** "a.b.c" gives three nodes; an empty path or segment is an error. */
  public static BsonNode[] split(String path) throws IOException {
    if (path == null || path.isEmpty()) {
      throw new IOException("Empty bson path");
    }
    String[] parts = path.split("\\.", -1);
    BsonNode[] nodes = new BsonNode[parts.length];
    for (int i = 0; i < parts.length; i++) {
      if (parts[i].isEmpty()) {
        throw new IOException("Empty segment in bson path '" + path + "'");
      }
      nodes[i] = new BsonNode(parts[i]);
    }
    return nodes;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }
}
