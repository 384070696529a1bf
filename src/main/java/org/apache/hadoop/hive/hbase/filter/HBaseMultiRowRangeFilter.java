/*
 * Builds a MultiRowRangeFilter from equality and IN predicates on row-key fields, joining the
 * chosen values with a delimiter. init sizes the per-field lists and must come before merge. merge
 * stores one value or an IN list per field index, and a LIKE or range comparison turns the whole
 * filter off. getFilter walks the fields depth-first to form every combination of prefix values
 * and gives one row range per combination.
 */
package org.apache.hadoop.hive.hbase.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hive.hbase.HBaseUtils;
import org.apache.hadoop.hive.hbase.HiveHBaseTableInputFormat;
import org.apache.hadoop.hive.hbase.hyperbase.schema.HBasePrimitiveColumn;

public class HBaseMultiRowRangeFilter extends HBaseFilter {

  static final Log LOG = LogFactory.getLog(HBaseMultiRowRangeFilter.class);

  public HBaseMultiRowRangeFilter(HiveHBaseTableInputFormat hhtif, Configuration conf) {
    super(hhtif, conf);
  }

  /**
   * A conversion failure gives an empty array.
   */
  private byte[] getBytes(HBasePrimitiveColumn pc, Object value) {
    try {
      return hiveHbaseTableInputFormat.getConstantValFromStandardObject(value, false, true, pc);
    } catch (IOException e) {
      e.printStackTrace();
      return new byte[0];
    }
  }

  /**
   * Returns the stored pair, which the caller then changes in place, or a fresh empty pair.
   */
  private Pair<byte[], byte[]> getOldValue(int idx) {
    if (notInRowBytes.get(idx) == null) {
      return new Pair<byte[], byte[]>(new byte[0], new byte[0]);
    } else {
      return notInRowBytes.get(idx);
    }
  }

  // single eq filter
  ArrayList<Pair<byte[], byte []>> notInRowBytes = new ArrayList<Pair<byte[], byte []>>();
  // in filter
  ArrayList<ArrayList<Pair<byte[], byte []>>> inRowBytes = new ArrayList<ArrayList<Pair<byte[], byte []>>>();
  /**
   * Placed after every field except the last when prefixes are joined.
   */
  byte[] delimited = null;
  int keyLength = 0;
  /**
   * Once false, it stays false, and getFilter returns null.
   */
  boolean isFilterValid = true;

  /**
   * merge calls set(offset), which throws unless init has added keyLength slots and the offset is
   * below keyLength.
   */
  public void init(int keyLength, byte[] delimited) {
    this.keyLength = keyLength;
    for (int i = 0; i < keyLength; i++) {
      inRowBytes.add(null);
      notInRowBytes.add(null);
    }
    this.delimited = delimited;
  }

  /**
   * merge constant condition
   */
  @Override
  public void merge(HBasePrimitiveColumn pc, Comparable value, OperatorObject operator) {
    if (!isFilterValid || !pc.isRowkey()) {
      return;
    }

    if (!shouldConvert(pc.getType(), true)) {
      return;
    }

    // Prefix ranges cannot express these operators, so they disable the filter entirely.
    if (operator.getOperator() == Operator.Like) {
      isFilterValid = false;
      return;
    }

    // Each IN value becomes an exact pair. A later IN on the same field replaces the earlier list.
    if (operator.getOperator() == Operator.In) {
      ArrayList<Pair<byte[], byte[]>> inBytes = new ArrayList<Pair<byte[], byte[]>>();
      for (Object o : operator.getInList()) {
        byte[] res = getBytes(pc, o);
        inBytes.add(new Pair<byte[], byte[]>(res, res));
      }
      inRowBytes.set(pc.getOffset(), inBytes);
    } else {
      byte[] res = getBytes(pc, value);
      Pair<byte[], byte[]> oldV = getOldValue(pc.getOffset());

      if (operator.getOperator() == Operator.Equal) {
        oldV.setFirst(res);
        oldV.setSecond(res);
      }

      // The bound was already written into oldV before the filter is disabled; that no longer
      // matters, because getFilter will return null.
      if (operator.getOperator() == Operator.Less || operator.getOperator() == Operator.LessEqual) {
        isFilterValid = false;
        return;
      }

      if (operator.getOperator() == Operator.More || operator.getOperator() == Operator.MoreEqual) {
        isFilterValid = false;
        return;
      }

      notInRowBytes.set(pc.getOffset(), oldV);
    }
  }

  /**
   * Filled by dfsGenSEKey and cleared at the start of each getFilter call.
   */
  private final ArrayList<MultiRowRangeFilter.RowKeyRange> hbaseRange = new ArrayList<MultiRowRangeFilter.RowKeyRange>();
  /**
   * Forms the Cartesian product of the field values in order. For example, with field 0 IN (a, b),
   * field 1 equal to c and keyLength 3, it gives the prefixes a|c| and b|c|, where | is the
   * delimiter.
   */
  private void dfsGenSEKey(int keyIdx, Pair<byte[], byte[]> res, boolean isFirstOk, boolean isSecondOk) {
    // Recursion ends at the last field or at the first field with no value. The range's stop row
    // is derived from the upper prefix by HBaseUtils.getNextBA, and a range whose bounds are both
    // empty is skipped.
    if (keyIdx >= inRowBytes.size() || (inRowBytes.get(keyIdx) == null && notInRowBytes.get(keyIdx) == null) ) {
      MultiRowRangeFilter.RowKeyRange r =
          new MultiRowRangeFilter.RowKeyRange(res.getFirst(), HBaseUtils.getNextBA(res.getSecond()));
      if (res.getFirst().length > 0 || res.getSecond().length > 0) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Add rowkey range (" + Bytes.toString(r.getStartRow()) + "," + Bytes.toString(r.getStopRow()) + ")");
        }
        hbaseRange.add(r);
      }
    } else {
      // A field can hold both an equality value and an IN list, and each becomes its own branch.
      if (notInRowBytes.get(keyIdx) != null) {
        dfsGenSEKeyInternal(keyIdx, notInRowBytes.get(keyIdx), res, isFirstOk, isSecondOk);
      }
      if (inRowBytes.get(keyIdx) != null) {
        for (Pair<byte[], byte[]> c : inRowBytes.get(keyIdx)) {
          dfsGenSEKeyInternal(keyIdx, c, res, isFirstOk, isSecondOk);
        }
      }
    }
  }

  private void dfsGenSEKeyInternal(int keyIdx, Pair<byte[], byte[]> curr, 
      Pair<byte[], byte[]> res, boolean isFirstOk, boolean isSecondOk) {
    // A copy is used so that sibling branches start from the same prefix; Bytes.add returns new
    // arrays.
    Pair<byte[], byte[]> cres = new Pair<byte[], byte[]>(res.getFirst(), res.getSecond());
    if (isFirstOk) {
      // Once a bound meets an empty value, that bound keeps the prefix built so far and stops
      // growing for deeper fields.
      if (curr.getFirst().length == 0) {
        isFirstOk = false;
      } else {
        if (keyIdx < keyLength - 1) {
          cres.setFirst(Bytes.add(res.getFirst(), curr.getFirst(), delimited));
        } else {
          cres.setFirst(Bytes.add(res.getFirst(), curr.getFirst()));
        }
      }
    }
    if (isSecondOk) {
      if (curr.getSecond().length == 0) {
        isSecondOk = false;
      } else {
        if (keyIdx < keyLength - 1) {
          cres.setSecond(Bytes.add(res.getSecond(), curr.getSecond(), delimited));
        } else {
          cres.setSecond(Bytes.add(res.getSecond(), curr.getSecond()));
        }
      }
    }
    dfsGenSEKey(keyIdx + 1, cres, isFirstOk, isSecondOk);
  }

  /**
   * get filter with row key length and value
   */
  @Override
  public Filter getFilter() {
    if (!isFilterValid) {
      LOG.debug("Meet not in/equal operator in filter.");
      return null;
    }
    hbaseRange.clear();
    dfsGenSEKey(0, new Pair<byte[], byte[]>(new byte[0], new byte[0]), true, true);
    try {
      // Zero or one range gives no filter.
      if (hbaseRange.size() <= 1) {
        return null;
      } else {
        // Sorted by the RowKeyRange natural order before being passed to MultiRowRangeFilter.
        Collections.sort(hbaseRange);
        return new MultiRowRangeFilter(hbaseRange);
      }
    } catch (IOException e) {
      LOG.warn("Can't create multi row range filter because " + e.getMessage());
    }
    return null;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("In list:");
    // Lists the IN values for each field index, then the single values, decoded as strings.
    for (int i = 0; i < inRowBytes.size(); i++) {
      if (inRowBytes.get(i) != null) {
        ArrayList<Pair<byte[], byte []>> vl = inRowBytes.get(i);
        sb.append(" [" + i + "]:");
        for (int j = 0; j < vl.size(); j++) {
          sb.append("(").append(Bytes.toString(vl.get(j).getFirst()))
          .append("-").append(Bytes.toString(vl.get(j).getSecond())).append(") ");
        }
      }
    }
    sb.append(", Single Value:");
    for (int i = 0; i < notInRowBytes.size(); i++) {
      if (notInRowBytes.get(i) != null) {
        Pair<byte[], byte []> vl = notInRowBytes.get(i);
        sb.append(" [" + i + "]:");
        sb.append("(").append(Bytes.toString(vl.getFirst()))
        .append("-").append(Bytes.toString(vl.getSecond())).append(") ");
      }
    }
    return sb.toString();
  }
}
