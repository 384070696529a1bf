/*
 * Turns row-key predicates into byte ranges at fixed places in the row key and builds a
 * FusionRowFilter from them. First, each row-key column is registered with
 * initFuzzyRowFilterWithRowkeyColumn, which works out where its field starts and how long it is.
 * Then merge turns each constant comparison or LIKE pattern into (low, high) byte pairs, keyed by
 * column and by byte offset inside the field. Last, getFilter drops the leading run of equality
 * columns, pads single-value bounds to the field length, and turns every pair into a range at
 * field start plus offset.
 */
package org.apache.hadoop.hive.hbase.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FusionRowFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hive.hbase.HiveHBaseTableInputFormat;
import org.apache.hadoop.hive.hbase.hyperbase.schema.HBasePrimitiveColumn;

public class HBaseFusionRowFilter extends HBaseFilter {

  static final Log LOG = LogFactory.getLog(HBaseFusionRowFilter.class);

  // store all keys for filter
  private final ArrayList<String> keyName = new ArrayList<String>(32);
  // store all filter values
  private final HashMap<String, HashMap<Integer, Pair<byte[], byte[]>>> rowByteMap =
      new HashMap<String, HashMap<Integer, Pair<byte[], byte[]>>>();
  /**
   * Only toString reads this map, to get the column's name and binary flag.
   */
  private final HashMap<String, HBasePrimitiveColumn> rowHBasePrimitiveColumnMap =
      new HashMap<String, HBasePrimitiveColumn>();
  // the start position in buffer for each key
  private final HashMap<String, Position> rowPositionMap =
      new HashMap<String, Position>();
  /**
   * Largest field end seen so far; merge also grows it when a variable-width value reaches past
   * it.
   */
  private int maxLength = 0;
  /**
   * Number of bytes between the end of one field and the start of the next.
   */
  private int offsetInConstructor = 1;

  /**
   * Columns that already produced LIKE fragments; a second LIKE on the same column is ignored.
   */
  private final HashSet<String> likeColumn = new HashSet<String>();
  private byte[] delimited = null;

  /**
   * The gap between fields is 0 for the Hyperbase storage handler and 1 otherwise. For example,
   * with widths 4 and 8 and a gap of 1, field 1 starts at 5.
   */
  public HBaseFusionRowFilter (HiveHBaseTableInputFormat hhtif, byte[] delimited, Configuration conf) {
    super(hhtif, conf);
    if (hhtif.isHyperbaseStorageHandler()) {
      offsetInConstructor = 0;
    } else {
      offsetInConstructor = 1;
    }
    this.delimited = delimited;
  }

  /**
   * Maps a field index to its Position. The same objects are stored in rowPositionMap, so a start
   * changed here is also seen by column name.
   */
  private final HashMap<Integer, Position> positionList = new HashMap<Integer, Position>();

  /**
   * store the key length and key start position for each column
   *
   * @param pc rowkey column
   */
  public void initFuzzyRowFilterWithRowkeyColumn(HBasePrimitiveColumn pc) {
    if (pc.isRowkey()) {
      rowHBasePrimitiveColumnMap.put(pc.getName(), pc);
      // The offset here is the field's index within the row key, not a byte offset.
      int offset = pc.getOffset();
      if (offset == 0) {
        Position pos = new Position(0, pc.width(), offsetInConstructor);
        positionList.put(offset, pos);
        rowPositionMap.put(pc.getName(), pos);
      } else if (positionList.get(offset - 1) != null && positionList.get(offset - 1).start >= 0
          && positionList.get(offset - 1).len > 0) {
        Position last = positionList.get(offset - 1);
        Position pos = new Position(last.getNextStart(), pc.width(), offsetInConstructor);
        if (pos.getEnd() > maxLength) {
          maxLength = pos.getEnd();
        }
        positionList.put(offset, pos);
        rowPositionMap.put(pc.getName(), pos);
      } else {  // can not handle
        Position pos = new Position(-1, pc.width(), offsetInConstructor);
        positionList.put(offset, pos);
        rowPositionMap.put(pc.getName(), pos);
      }

      // Once this field is placed, fields registered earlier for the following indexes are shifted
      // to chain after it. The chain stops at a gap or a zero-width field, so registering in any
      // order gives the same starts.
      if (positionList.get(offset).start >= 0 && positionList.get(offset).len > 0) {
        for (int i = offset + 1; i < positionList.size() && positionList.get(i) != null && positionList.get(i - 1).len > 0 ; i++) {
          positionList.get(i).start = positionList.get(i - 1).getNextStart();
          if (positionList.get(i).getEnd() > maxLength) {
            maxLength = positionList.get(i).getEnd();
          }
        }
      }
    }
  }

  /**
   * A conversion failure gives an empty array rather than an exception.
   */
  private byte[] getBytes(HBasePrimitiveColumn pc, Comparable value) {
    try {
      return hiveHbaseTableInputFormat.getConstantValFromStandardObject(value, false, true, pc);
    } catch (IOException e) {
      e.printStackTrace();
      return new byte[0];
    }
  }

  /**
   * Pads keyName with nulls so that set(idx) is in range.
   */
  private void ensureKeynameCapacity(int idx) {
    if (idx >= keyName.size()) {
      int end = keyName.size();
      for (int i = end; i <= idx; i++) {
        keyName.add(null);
      }
    }
  }

  private final StringBuffer fuzzyCharBuffer = new StringBuffer();
  /**
   * Appends the UTF-8 bytes of one char and returns the count added.
   */
  private int pushFuzzyRowToByteArray (char c, ByteArrayOutputStream baosArray) throws IOException {
    // The buffer is reused for each call, so it is cleared first.
    fuzzyCharBuffer.setLength(0);
    fuzzyCharBuffer.append(c);
    byte bs[] = Bytes.toBytes(fuzzyCharBuffer.toString());
    baosArray.write(bs);
    return bs.length;
  }

  private void pushBytes (String columnName, int offset, Pair<byte [], byte[]> res) {
    HashMap<Integer, Pair<byte [], byte[]>> cellMap = rowByteMap.get(columnName);
    if (cellMap == null){
      cellMap = new HashMap<Integer, Pair<byte [], byte[]>>();
      rowByteMap.put(columnName, cellMap);
    }
    cellMap.put(offset, res);
  }

  /**
   * Creates an empty map for the column as a side effect. A missing offset yields a new, unstored
   * empty pair.
   */
  private Pair<byte [], byte[]> getBytes (String columnName, int offset) {
    HashMap<Integer, Pair<byte [], byte[]>> cellMap = rowByteMap.get(columnName);
    if (cellMap == null) {
      cellMap = new HashMap<Integer, Pair<byte [], byte[]>>();
      rowByteMap.put(columnName, cellMap);
    }
    Pair<byte [], byte[]> res = cellMap.get(offset);
    if (res == null) {
      res = new Pair<byte[], byte[]>(new byte[0], new byte[0]);
    }
    return res;
  }

  // add like operator to filter
  private void genLikeBytes(HBasePrimitiveColumn pc, String originValue) {
    // Splits a LIKE pattern into literal runs, each stored as an exact-match pair at its byte
    // offset in the field. Each '_' takes one position, and '%' ends the scan. chineseOffset holds
    // the byte-minus-char drift caused by multibyte characters. For example, "ab_d" gives "ab" at
    // 0 and "d" at 3, and "é_x" gives "é" at 0 and "x" at 3, because é is two UTF-8 bytes.
    int fuzzyOffset = -1;
    int chineseOffset = 0;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      for (int i = 0; i < originValue.length(); i++) {
        char n = originValue.charAt(i);
        if (n == '\\' && i + 1 < originValue.length() && (originValue.charAt(i + 1) == '_' || originValue.charAt(i + 1) == '%')) {
          if (fuzzyOffset < 0) {
            fuzzyOffset = i + chineseOffset;
          }
          // The escape pair takes two chars of the pattern but adds only the escaped char's bytes.
          chineseOffset += pushFuzzyRowToByteArray(originValue.charAt(i + 1), baos) - 2;
          i++;
        } else if (n == '_') {
          if (fuzzyOffset >= 0) {
            byte[] res = baos.toByteArray();
            // compatible with variable length column 
            if (pc.width() != 0 && fuzzyOffset + baos.size() > pc.width()) {
              if (fuzzyOffset > pc.width()) {
                res = null;
              } else {
                res = Bytes.head(res, pc.width() - fuzzyOffset);
              }
            }

            if (res != null) {
              pushBytes(pc.getName(), fuzzyOffset, new Pair<byte[], byte[]>(res, res));
            }
            baos.reset();
            fuzzyOffset = -1;
          }
        } else if (n == '%') {
          // Anything after '%' adds no bytes, because the positions of later characters are
          // unknown.
          break;
        } else {
          if (fuzzyOffset < 0) {
            fuzzyOffset = i + chineseOffset;
          }
          // A char encoded in n bytes adds n-1 to the drift.
          chineseOffset += pushFuzzyRowToByteArray(originValue.charAt(i), baos) - 1;
        }
      }
      // Flushes the run still open when the pattern ends without '_'.
      if (fuzzyOffset >= 0) {
        byte[] res = baos.toByteArray();
        if (pc.width() != 0 && fuzzyOffset + baos.size() > pc.width()) {
          if (fuzzyOffset > pc.width()) {
            res = null;
          } else {
            res = Bytes.head(res, pc.width() - fuzzyOffset);
          }
        }

        if (res != null) {
          pushBytes(pc.getName(), fuzzyOffset, new Pair<byte[], byte[]>(res, res));
        }
        baos.reset();
        fuzzyOffset = -1;
      }
    } catch (Exception ex) {
    }
  }

  private boolean isCommonOperator(Operator operator) {
    return operator == Operator.Equal || operator == Operator.Less
        || operator == Operator.LessEqual || operator == Operator.More
        || operator == Operator.MoreEqual;
  }

  /**
   * merge constant condition
   */
  @Override
  public void merge(HBasePrimitiveColumn pc, Comparable originValue, OperatorObject operator) {
    // Only row-key columns whose type can be converted contribute ranges.
    if (!pc.isRowkey()) {
      return;
    }

    if (!shouldConvert(pc.getType(), true)) {
      return;
    }

    // Field indexes compared by equality are recorded so that getFilter can remove the leading run
    // of them.
    if (operator.getOperator() == Operator.Equal) {
      ensureKeynameCapacity(pc.getOffset());
      keyName.set(pc.getOffset(), pc.getName());
      // Field 0 under equality adds no bytes; it only starts that leading run.
      if (pc.getOffset() == 0){
        return;
      }
    }

    Position pos = rowPositionMap.get(pc.getName());
    // Unplaced fields cannot be given a byte position, so their predicates are ignored.
    if (pos == null || pos.start < 0) {
      return;
    }

    if (operator.getOperator() == Operator.Like && (pc.getType() == HBasePrimitiveColumn.Type.VARCHAR
        || pc.getType() == HBasePrimitiveColumn.Type.STRING)) {
      if (!likeColumn.contains(pc.getName())) {
        genLikeBytes(pc, originValue.toString());
        likeColumn.add(pc.getName());
      }

    } else {
      byte[] res = null;
      if (isCommonOperator(operator.getOperator())) {
        res = getBytes(pc, originValue);
      }

      if (res != null) {
        // A variable-width field takes its length from the longest constant seen, but only when
        // that constant extends past maxLength.
        if (pc.width() == 0 && pos.start + res.length > maxLength) {
          pos.len = res.length;
          maxLength = pos.start + res.length;
        }

        // The stored pair at offset 0 is updated in place, so separate bounds combine. For
        // example, x > 5 and x < 9 on a fixed-width field give (5, 9).
        Pair<byte[], byte[]> p = getBytes(pc.getName(), 0);
        if (operator.getOperator() == Operator.Equal) {
          p.setFirst(res);
          p.setSecond(res);
        }
        // Upper and lower bounds are kept only for fixed-width fields; a variable-width field
        // keeps only equality values.
        if (pc.width() > 0) {
          if (operator.getOperator() == Operator.Less || operator.getOperator() == Operator.LessEqual) {
            p.setSecond(res);
          }
          if (operator.getOperator() == Operator.More || operator.getOperator() == Operator.MoreEqual) {
            p.setFirst(res);
          }
        }
        pushBytes(pc.getName(), 0, p );
      }
    }
  }

  /**
   * Truncates or pads to len. A lower bound is padded with 0x00 and an upper bound with 0xFF, so
   * {0x31} at len 4 becomes 31 00 00 00 or 31 FF FF FF.
   */
  private byte[] formatBytes(byte[] v, int len, boolean isFirst) {
    if (v.length == len) {
      return v;
    } else if (v.length > len) {
      return Bytes.head(v, len);
    } else {
      byte[] filled = new byte[len - v.length];
      for (int i = 0; i < filled.length; i++) {
        if (isFirst) {
          filled[i] = '\0';
        } else {
          filled[i] = (byte)0XFF;
        }
      }
      return Bytes.add(v, filled);
    }
  }

  private void formatted(Pair<byte[], byte[]> p, int len) {
    byte[] start = p.getFirst();
    byte[] stop = p.getSecond();
    // With a known field length, both bounds are brought to the longer of the two, capped at that
    // length. An unset bound then becomes all 0x00 or all 0xFF.
    if (len > 0) {
      int acLen = start.length;
      if (acLen < stop.length) {
        acLen = stop.length;
      }
      if (len < acLen) {
        acLen = len;
      }
      p.setFirst(formatBytes(start, acLen, true));
      p.setSecond(formatBytes(stop, acLen, false));
    } else {
      int acLen = start.length;
      if (acLen > stop.length) {
        acLen = stop.length;
      }
      p.setFirst(formatBytes(start, acLen, true));
      p.setSecond(formatBytes(stop, acLen, false));
    }
  }

  /**
   * get filter with row key length and value
   */
  @Override
  public Filter getFilter() {
    // remove the all ready generate filter key in rowkey
    for (int i = 0; i < keyName.size() && keyName.get(i) != null; i++) {
      // Stops at the first index without equality, so only a leading run of equality fields is
      // removed.
      rowByteMap.remove(keyName.get(i));
    }
    if (rowByteMap.size() == 0) {
      return null;
    }
    List<FusionRowFilter.BytesRange> ranges = new ArrayList<FusionRowFilter.BytesRange>();
    for (String row : rowByteMap.keySet()) {
      HashMap<Integer, Pair<byte[], byte[]>> reses = rowByteMap.get(row);
      Position pos = rowPositionMap.get(row);
      for (Integer offset : reses.keySet()) {
        Pair<byte[], byte[]> ss = reses.get(offset);
        // Only a lone entry at offset 0, a comparison value or a single LIKE run at the field
        // start, is padded; other fragments keep their own length.
        if (reses.size() == 1 && offset == 0) {
          formatted(ss, pos.len);
        }
        // The range length comes from the lower bound; after formatting, both bounds have the same
        // length.
        int len = ss.getFirst().length;
        if (LOG.isDebugEnabled()) {
          LOG.debug("Put bytes range to FusionRowFilter : " + (offset + pos.start) + ",+" + len + "," + Bytes.toStringBinary(ss.getFirst()) + "," + Bytes.toStringBinary(ss.getSecond()));
        }
        FusionRowFilter.BytesRange r =
            new FusionRowFilter.BytesRange(offset + pos.start, len, ss.getFirst(), ss.getSecond());
        ranges.add(r);
      }
    }
    try {
      return new FusionRowFilter(ranges);
    } catch (IOException e) {
      LOG.warn("Can't create fusion row filter because " + e.getMessage());
    }
    return null;
  }

  @Override
  public String toString() {
    // Produces a debug dump of the field positions and each stored pair; non-binary columns also
    // show the bounds decoded as strings.
    StringBuffer sb = new StringBuffer();
    sb.append("Position Map : " + rowPositionMap.toString() + "\nFilter Details : ");
    for (String row : rowByteMap.keySet()) {
      HashMap<Integer, Pair<byte[], byte[]>> cellMap = rowByteMap.get(row);
      Position pos = rowPositionMap.get(row);
      HBasePrimitiveColumn pc = rowHBasePrimitiveColumnMap.get(row);
      for (Integer offset : cellMap.keySet()) {
        Pair<byte[], byte[]> res = cellMap.get(offset);
        if (sb.length() != 0) {
          sb.append(",");
        }
        sb.append("[" + pc.getName() + "+").append(pos.start + offset)
            .append("=").append(Bytes.toStringBinary(res.getFirst()));
        if (!pc.isBinary()) {
          sb.append("(").append(Bytes.toString(res.getFirst())).append(")");
        }
        sb.append(" - ").append(Bytes.toStringBinary(res.getSecond()));
        if (!pc.isBinary()) {
          sb.append("(").append(Bytes.toString(res.getSecond())).append(")");
        }
        sb.append("]\n");
      }
    }
    return sb.toString();
  }
}
