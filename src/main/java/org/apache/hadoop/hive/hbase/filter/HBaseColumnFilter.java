/*
 * Accumulates the predicates pushed for one non-rowkey column and turns them into an ExprFilter
 * evaluated against that column's value. merge normalises each constant with HBaseFilter.getValue
 * and drops it if shouldConvert rejects the column type. It then records min/max bounds, a LIKE
 * pattern, LIKE-IN patterns or an IN list. getFilter uses only one of these, in the order LIKE-IN,
 * IN, LIKE, then the min/max range. LIKE patterns become byte ranges at byte offsets via
 * getBytesRangeFromPattern, and constants are encoded through the input format's
 * getConstantValFromStandardObject.
 */
package org.apache.hadoop.hive.hbase.filter;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.expr.ExprFactory;
import org.apache.hadoop.hbase.expr.ExprInterface;
import org.apache.hadoop.hbase.expr.result.BytesRangeResult;
import org.apache.hadoop.hbase.expr.result.BytesResult;
import org.apache.hadoop.hbase.expr.result.CollectionResult;
import org.apache.hadoop.hbase.expr.result.Result;
import org.apache.hadoop.hbase.filter.ExprFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FusionRowFilter;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hive.hbase.HiveHBaseTableInputFormat;
import org.apache.hadoop.hive.hbase.hyperbase.schema.HBasePrimitiveColumn;
import org.bson.util.BsonNode;

public class HBaseColumnFilter extends HBaseFilter {

  /**
   * A null bound means that side is unbounded. Equal sets both bounds, and later range predicates
   * can only tighten them.
   */
  private Comparable min = null, max = null;
  private ArrayList<String> likeInPattern = null;
  private String likePattern = null;
  private ArrayList<Object> inList = null;
  private HBasePrimitiveColumn pc = null;

  /**
   * Copied from the column at construction.
   */
  private Boolean isBinary = false;
  private String bsonPath = null;
  /**
   * Cached by getFilter, so later calls reuse the same variable expression.
   */
  private ExprInterface valueExpression = null;

  public HBaseColumnFilter(HBasePrimitiveColumn pc, HiveHBaseTableInputFormat hhtif, Configuration conf) {
    super(hhtif, conf);
    this.pc = pc;

    this.isBinary = pc.isBinary();
    this.bsonPath = pc.getBsonPath();
  }

  public boolean isBinary() {
    return isBinary;
  }

  public HBasePrimitiveColumn getHBasePrimitiveColumn() {
    return pc;
  }

  /**
   * The first argument is ignored; the column given to the constructor is used. Example: Less 10
   * then Less 5 leaves max at 5, and a later Less 7 keeps 5. An Equal always overwrites both
   * bounds.
   */
  @Override
  public void merge(HBasePrimitiveColumn noUse, Comparable originValue, OperatorObject operator) {
    Comparable value = HBaseFilter.getValue(pc, originValue);
    // Null when the constant cannot be parsed for the column type (e.g. "abc" for INT), so the
    // predicate is silently dropped.
    if (value == null) {
      return;
    }
    // Passes isRowKey false because this builder is only created for non-rowkey columns.
    if (!shouldConvert(pc.getType(), false)) {
      return;
    }
    switch (operator.getOperator()) {
    case Equal:
      max = value;
      min = value;
      break;
    case LessEqual:
    case Less:
      // Less and LessEqual are stored alike, and getFilter later marks the upper bound inclusive.
      if (max == null || max.compareTo(value) > 0) {
        max = value;
      }
      break;
    case More:
    case MoreEqual:
      // Keeps the larger lower bound; More and MoreEqual are stored alike and later treated as
      // inclusive.
      if (min == null || min.compareTo(value) < 0) {
        min = value;
      }
      break;
    case Like:
      likePattern = value.toString();
      break;
    case LikeIn:
      // Each LikeIn replaces any earlier pattern list rather than adding to it.
      likeInPattern = new ArrayList<String>();
      for (Object v : operator.getInList()) {
        likeInPattern.add(v.toString());
      }
      break;
    case In:
      // Keeps the operator's own list object, and a later In replaces it.
      inList = operator.getInList();
      break;
    }
  }

  /**
   * Scratch buffer reused by every call to pushFuzzyRowToByteArray and cleared at the start of
   * each call.
   */
  private final StringBuffer buffer = new StringBuffer();

  /**
   * Appends the bytes that Bytes.toBytes(String) gives for one char and returns how many there
   * were, e.g. 1 for 'a' and 2 for 'é'. It returns 0 if the write throws.
   */
  private int pushFuzzyRowToByteArray(char c, ByteArrayOutputStream baos) {
    buffer.setLength(0);
    buffer.append(c);
    try {
      byte[] bytes = Bytes.toBytes(buffer.toString());
      baos.write(bytes);
      return bytes.length;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return 0;
  }

  /**
   * Splits a LIKE pattern into literal byte runs, each becoming a range whose start and stop are
   * the same bytes at its byte offset. A '_' closes the current run, and a '%' ends the scan.
   * Example: "ab_d" gives "ab" at offset 0 and "d" at offset 3. An empty list is returned when
   * isHyperbaseStorageHandler() is true.
   */
  private List<FusionRowFilter.BytesRange> getBytesRangeFromPattern(String originValue) {
    ArrayList<FusionRowFilter.BytesRange> bytesRangeList = new ArrayList<FusionRowFilter.BytesRange>();
    if (hiveHbaseTableInputFormat.isHyperbaseStorageHandler()) {
      return bytesRangeList;
    }
    int fuzzyOffset = -1;
    // difference between byte offsets and char indexes of the pattern
    int chineseOffset = 0;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      for (int i = 0; i < originValue.length(); i++) {
        char n = originValue.charAt(i);
        // A backslash followed by '_' or '%' emits that second char as a literal and skips past
        // it. A lone backslash falls to the literal branch.
        if (n == '\\' && i + 1 < originValue.length() && (originValue.charAt(i + 1) == '_' || originValue.charAt(i + 1) == '%')) {
          if (fuzzyOffset < 0) {
            fuzzyOffset = i + chineseOffset;
          }
          // the escape pair takes two chars of the pattern
          chineseOffset += (pushFuzzyRowToByteArray(originValue.charAt(i + 1), baos) - 2);
          i++;
        } else if (n == '_') {
          if (fuzzyOffset >= 0) {
            byte[] res = baos.toByteArray();
            // A width of 0 means no limit. A run that overruns the width is cut to width - offset
            // bytes, e.g. width 4, offset 2, 5 bytes keeps 2. A run starting beyond the width is
            // dropped.
            if (pc.width() != 0) {
              if (fuzzyOffset + baos.size() > pc.width()) {
                if (fuzzyOffset > pc.width()) {
                  res = null;
                } else {
                  res = Bytes.head(res, pc.width() - fuzzyOffset);
                }
              }
            }

            if (res != null) {
              FusionRowFilter.BytesRange br = new FusionRowFilter.BytesRange(fuzzyOffset, res.length, res, res);
              bytesRangeList.add(br);
            }
            baos.reset();
            fuzzyOffset = -1;
          }
        } else if (n == '%') {
          // Nothing after the first unescaped '%' is matched, but the pending run is still flushed
          // below.
          break;
        } else {
          if (fuzzyOffset < 0) {
            fuzzyOffset = i + chineseOffset;
          }
          chineseOffset += (pushFuzzyRowToByteArray(originValue.charAt(i), baos) - 1);
        }
      }
      // Flushes the last run with the same width clipping as a '_' does.
      if (fuzzyOffset >= 0) {
        byte[] res = baos.toByteArray();
        if (pc.width() != 0) {
          if (fuzzyOffset + baos.size() > pc.width()) {
            if (fuzzyOffset > pc.width()) {
              res = null;
            } else {
              res = Bytes.head(res, pc.width() - fuzzyOffset);
            }
          }
        }
        if (res != null) {
          FusionRowFilter.BytesRange br = new FusionRowFilter.BytesRange(fuzzyOffset, res.length, res, res);
          bytesRangeList.add(br);
        }
        baos.reset();
        fuzzyOffset = -1;
      }
    } catch (Exception e) {
    }

    return bytesRangeList;
  }

  /**
   * Refers to the column's family and qualifier. With a BSON path, it narrows to the nested field
   * given by BsonNode.split.
   */
  private ExprInterface createVariableExpr() throws IOException {
    if (null != bsonPath) {
      return ExprFactory.createVariableExpr(
          Bytes.toBytes(pc.getHBaseColumnFamily()), Bytes.toBytes(pc.getHBaseColumn()),
          BsonNode.split(bsonPath));
    } else {
      return ExprFactory.createVariableExpr(
          Bytes.toBytes(pc.getHBaseColumnFamily()), Bytes.toBytes(pc.getHBaseColumn()));
    }
  }

  private static final Log LOG = LogFactory.getLog(HBaseColumnFilter.class);
  @Override
  public Filter getFilter() {
    if (pc.isStructColumn()) {
      return null;
    }

    try {
      if (likeInPattern != null) {
        ExprInterface cve = createVariableExpr();
        List<ExprInterface> constResults = new ArrayList<ExprInterface>();
        for (int i = 0; i < likeInPattern.size(); ++i) {
          // Each pattern contributes one collection. A pattern yielding no ranges, such as one
          // starting with '%', contributes an empty collection.
          List<FusionRowFilter.BytesRange> bytesRanges = getBytesRangeFromPattern(likeInPattern.get(i));

          List<Result> resultCollection = new ArrayList<Result>();
          for (FusionRowFilter.BytesRange br : bytesRanges) {
            HyperbaseProtos.Result.BytesRange.Builder builder = HyperbaseProtos.Result.BytesRange.newBuilder();
            // Start and stop are equal and both are inclusive, so each range demands an exact byte
            // match at its offset.
            builder.setIncludeUpperBound(true);
            builder.setIncludeLowerBound(true);
            builder.setLowerBound(ByteString.copyFrom(br.getStart()));
            builder.setUpperBound(ByteString.copyFrom(br.getStop()));
            builder.setOffset(br.getOffset());
            resultCollection.add(BytesRangeResult.getInstance(builder.build()));
          }
          constResults.add(ExprFactory.createConstExpr(CollectionResult.getInstance(resultCollection)));
        }

        return new ExprFilter(ExprFactory.createMultiBytesRangeExpr(cve, constResults));
      } else if (inList != null) {
        ExprInterface cve = createVariableExpr();
        List<Result> resultCollection = new ArrayList<Result>();
        // Null entries and values whose encoding throws IOException are skipped, so the filter may
        // test fewer values than the IN list holds.
        for (Object v : inList) {
          if (v != null) {
            try {
              byte[] byteVal = hiveHbaseTableInputFormat.getConstantValFromStandardObject(v,
                  pc.isBinary(), pc.isRowkey(), pc);
              resultCollection.add(BytesResult.getInstance(byteVal));
            } catch (IOException e) {
              continue;
            }
          }
        }

        ExprInterface inExpr = ExprFactory.createInExpr(cve,
            ExprFactory.createConstExpr(CollectionResult.getInstance(resultCollection)));
        return new ExprFilter(inExpr);
      } else if (likePattern != null) {
        ExprInterface cve = createVariableExpr();

        List<FusionRowFilter.BytesRange> bytesRanges = getBytesRangeFromPattern(likePattern);
        List<Result> resultCollection = new ArrayList<Result>();
        for (FusionRowFilter.BytesRange br : bytesRanges) {
          HyperbaseProtos.Result.BytesRange.Builder builder = HyperbaseProtos.Result.BytesRange.newBuilder();
          builder.setIncludeUpperBound(true);
          builder.setIncludeLowerBound(true);
          builder.setLowerBound(ByteString.copyFrom(br.getStart()));
          builder.setUpperBound(ByteString.copyFrom(br.getStop()));
          builder.setOffset(br.getOffset());
          resultCollection.add(BytesRangeResult.getInstance(builder.build()));
        }

        return new ExprFilter(ExprFactory.createBytesRangeExpr(cve,
            ExprFactory.createConstExpr(CollectionResult.getInstance(resultCollection))));
      } else {
        // Unlike the IN branch, an encoding failure here aborts with a RuntimeException.
        byte[] minBytes = null, maxBytes = null;
        try {
          if (min != null) {
            minBytes = hiveHbaseTableInputFormat.getConstantValFromStandardObject(min,
                pc.isBinary(), pc.isRowkey(), pc);
          }
          if (max != null) {
            maxBytes = hiveHbaseTableInputFormat.getConstantValFromStandardObject(max,
                pc.isBinary(), pc.isRowkey(), pc);
          }
        } catch (Exception e) {
          throw new RuntimeException(e);
        }

        if (min == null && max == null) {
          return null;
        } else {
          // Stored in the field so that repeated getFilter calls reuse one variable expression.
          valueExpression = getValueExpression();

          if (null == valueExpression) {
            return null;
          }

          HyperbaseProtos.Result.BytesRange.Builder builder = HyperbaseProtos.Result.BytesRange.newBuilder();
          // Offset 0 compares the whole value. Only bounds that exist are set, so x > 5 gives an
          // inclusive lower bound of 5 and no upper bound.
          builder.setOffset(0);
          if (null != minBytes) {
            builder.setIncludeLowerBound(true);
            builder.setLowerBound(ByteString.copyFrom(minBytes));
          }
          if (null != maxBytes) {
            builder.setIncludeUpperBound(true);
            builder.setUpperBound(ByteString.copyFrom(maxBytes));
          }

          List<Result> resultCollection = new ArrayList<Result>();
          resultCollection.add(BytesRangeResult.getInstance(builder.build()));
          return new ExprFilter(ExprFactory.createBytesRangeExpr(valueExpression,
              ExprFactory.createConstExpr(CollectionResult.getInstance(resultCollection))));
        }
      }

    } catch (IOException e) {
      // An IOException is printed and the method falls through to return null, so no filter is
      // added.
      e.printStackTrace();
    }
    return null;
  }

  private ExprInterface getValueExpression() throws IOException {
    if (null != valueExpression) {
      return valueExpression;
    }

    return createVariableExpr();
  }

  @Override
  public String toString() {
    String minString = "-INF", maxString = "INF";
    if (min != null) {
      minString = "Min:" + min.toString() + "(" + min.getClass().getName()
          + ")";
    }
    if (max != null) {
      maxString = "Max:" + max.toString() + "(" + max.getClass().getName()
          + ")";
    }
    return minString + "  " + maxString;
  }
}
