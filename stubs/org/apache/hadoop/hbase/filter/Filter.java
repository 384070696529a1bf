// Stand-in for the host store's Filter: a serializable row test the region scanner applies.
package org.apache.hadoop.hbase.filter;

import java.io.Serializable;

import org.apache.hadoop.hbase.client.Result;

/**
 * HBase's Filter tests keys and cells one at a time rather than whole rows.
 */
public abstract class Filter implements Serializable {
  /** True keeps the row; row holds the newest visible cell of every column. */
  public abstract boolean accept(Result row);
}
