/*
 * Collects pushed-down predicate values for a table's columns and turns them into HBase filters
 * appended to a FilterList. init must run first: it stores the configuration, creates the
 * multi-row-range and fusion-row builders, registers rowkey columns and decides whether fusion-row
 * filtering is on. pushValue then routes each predicate. Non-rowkey columns go to a per-column
 * HBaseColumnFilter, and rowkey columns go to the two row builders. genFilters finally emits
 * whatever each builder produced.
 */
package org.apache.hadoop.hive.hbase.filter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.hbase.HiveHBaseTableInputFormat;
import org.apache.hadoop.hive.hbase.hyperbase.schema.HBasePrimitiveColumn;

public class FilterConstructor {

  // key is the column name, value is the hbaseColumnFilter which we need executed on HBase
  private final HashMap<String, HBaseFilter> hbaseColumnFilters = new HashMap<String, HBaseFilter>();

  /**
   * Fixed by init and read by pushValue, genFilters and toString. When false, rowkey predicates
   * reach only the multi-row-range builder.
   */
  private boolean enableHBaseFuzzyRowFilter = false;

  private HBaseFusionRowFilter hbaseFuzzyRowFilter = null;

  private HBaseMultiRowRangeFilter hbaseMultiRowRangeFilter = null;

  private Configuration conf = null;
  /**
   * Must be called before pushValue. New column filters read conf in their constructor, and rowkey
   * pushes need both row builders to exist.
   */
  public void init(Map<String, HBasePrimitiveColumn> primitiveColumns,
                   HiveHBaseTableInputFormat hhtif, Configuration conf, byte[] delimited) {
    this.conf = conf;

    // set hbaseMultiRowRangeFilter
    hbaseMultiRowRangeFilter = new HBaseMultiRowRangeFilter(hhtif, this.conf);

    // set FuzzyRowFilter enable status
    // always enabled for hyperbase, otherwise controlled by HBASE_FUSIONROW_FILTER
    int rowkeySize = 0;
    enableHBaseFuzzyRowFilter = hhtif.isHyperbaseStorageHandler()
        || HiveConf.getBoolVar(this.conf, HiveConf.ConfVars.HBASE_FUSIONROW_FILTER);
    hbaseFuzzyRowFilter = new HBaseFusionRowFilter(hhtif, delimited, this.conf);
    // Every rowkey column is counted, but it is registered with the fusion-row builder only when
    // that builder is enabled.
    for (HBasePrimitiveColumn pc : primitiveColumns.values()) {
      if (pc.isRowkey()) {
        rowkeySize++;
        if (enableHBaseFuzzyRowFilter) {
          hbaseFuzzyRowFilter.initFuzzyRowFilterWithRowkeyColumn(pc);
        }
      }
    }
    // Runs after the loop because it needs the final rowkey column count.
    hbaseMultiRowRangeFilter.init(rowkeySize, delimited);
  }

  /**
   * Appends in a fixed order: fusion-row filter, then row ranges, then column filters. Any builder
   * that returns null is skipped, so the list may receive nothing.
   */
  public void genFilters(FilterList filterList) {
    if (enableHBaseFuzzyRowFilter) {
      Filter fuzzyRowFilter = hbaseFuzzyRowFilter.getFilter();
      if (fuzzyRowFilter != null) {
        filterList.addFilter(fuzzyRowFilter);
      }
    }

    // add MultiRowRangeFilter before the column filters
    Filter multiRowRangeFilter = hbaseMultiRowRangeFilter.getFilter();
    if (multiRowRangeFilter != null) {
      filterList.addFilter(multiRowRangeFilter);
    }

    // put Hbase Column Filter in last of filterList
    for (HBaseFilter filter : hbaseColumnFilters.values()) {
      Filter columnFilter = filter.getFilter();
      if (columnFilter != null) {
        filterList.addFilter(columnFilter);
      }
    }
  }

  /**
   * Rowkey predicates feed the row-level builders; all other predicates are merged into the filter
   * kept for that column name.
   */
  public void pushValue(HBasePrimitiveColumn pc, Comparable value,
                        HBaseFilter.OperatorObject operator, HiveHBaseTableInputFormat hhtif)
                        throws IOException {
    if (!pc.isRowkey()) {
      HBaseFilter filter = hbaseColumnFilters.get(pc.getName());
      if (filter == null) {
        filter = new HBaseColumnFilter(pc, hhtif, conf);
        hbaseColumnFilters.put(pc.getName(), filter);
      }
      filter.merge(pc, value, operator);
    } else {
      if (enableHBaseFuzzyRowFilter) {
        hbaseFuzzyRowFilter.merge(pc, value, operator);
      }
      // A rowkey predicate always reaches the multi-row-range builder, whether or not fusion-row
      // filtering is enabled.
      hbaseMultiRowRangeFilter.merge(pc, value, operator);
    }
  }

  @Override
  public String toString(){
    // Produces the column filters in brackets separated by commas, a trailing comma if there were
    // any, then the row builders, e.g. "[Min:1(java.lang.Integer)  INF],MultiRowRangeFilter :
    // ...".
    StringBuffer sb = new StringBuffer();
    for (HBaseFilter hf : hbaseColumnFilters.values()) {
      if (sb.length() != 0){
        sb.append(",");
      }
      sb.append("[").append(hf.toString()).append("]");
    }
    if (sb.length() != 0) {
      sb.append(",");
    }

    if (enableHBaseFuzzyRowFilter) {
      sb.append("FussionRowFilter : " + hbaseFuzzyRowFilter.toString());
    }
    sb.append("MultiRowRangeFilter : " + hbaseMultiRowRangeFilter.toString());

    return sb.toString();
  }

}
