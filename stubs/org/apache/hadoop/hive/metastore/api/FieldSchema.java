// Stand-in for the host engine's metastore FieldSchema: a column's name, type and comment.
package org.apache.hadoop.hive.metastore.api;

public class FieldSchema {
  private final String name;
  private final String type;
  private final String comment;

  public FieldSchema(String name, String type, String comment) {
    this.name = name;
    this.type = type;
    this.comment = comment;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public String getComment() {
    return comment;
  }
}
