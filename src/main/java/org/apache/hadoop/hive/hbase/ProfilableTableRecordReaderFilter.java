/*
 * Row predicate for ProfilableTableRecordReader; newCopy gives each scan thread its own instance.
 */
package org.apache.hadoop.hive.hbase;

import org.apache.hadoop.hbase.client.Result;

public abstract class ProfilableTableRecordReaderFilter {
  
  public abstract boolean filter(Result value);
  
  public abstract ProfilableTableRecordReaderFilter newCopy();
}
