// Stand-in for the host store's CollectionResult: a list of constant results.
package org.apache.hadoop.hbase.expr.result;

import java.util.ArrayList;
import java.util.List;

public final class CollectionResult implements Result {
  private final ArrayList<Result> collection;

  private CollectionResult(List<Result> collection) {
    this.collection = new ArrayList<Result>(collection);
  }

  public static CollectionResult getInstance(List<Result> collection) {
    return new CollectionResult(collection);
  }

  public List<Result> getCollection() {
    return collection;
  }

  @Override
  public String toString() {
    return collection.toString();
  }
}
