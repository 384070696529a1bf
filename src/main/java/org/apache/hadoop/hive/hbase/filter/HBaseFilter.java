/*
 * Base for per-column filter builders. It defines the operator set, and an OperatorObject pairing
 * an operator with its LIKE constant or IN list. shouldConvert decides from the column type and
 * storage handler whether a predicate may be pushed to HBase. getValue parses raw constants into
 * typed Comparables. Subclasses accumulate predicates in merge and build the HBase Filter in
 * getFilter.
 */
package org.apache.hadoop.hive.hbase.filter;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.hbase.HiveHBaseTableInputFormat;
import org.apache.hadoop.hive.hbase.hyperbase.schema.HBasePrimitiveColumn;
import org.apache.hadoop.hive.hbase.hyperbase.schema.HBasePrimitiveColumn.Type;

public abstract class HBaseFilter {

  /**
   * Only the factory methods fill a payload; the plain constructor leaves likeConstant and inList
   * null. newLikeInOperator stores its patterns in inList.
   */
  public static class OperatorObject {
    private Operator operator;
    private String likeConstant;
    private ArrayList<Object> inList;

    public OperatorObject(Operator operator) {
      this.operator = operator;
    }

    public String getLikeConstant() {
      return likeConstant;
    }

    public ArrayList<Object> getInList() {
      return inList;
    }

    public Operator getOperator() {
      return operator;
    }

    /**
     * Changes only the operator and leaves any payload as it was.
     */
    public void setOperator(Operator operator) {
      this.operator = operator;
    }

    public static OperatorObject newLikeOperator(String likeConstant) {
      OperatorObject result = new OperatorObject(Operator.Like);
      result.likeConstant = likeConstant;
      return result;
    }

    public static OperatorObject newInOperator(ArrayList<Object> inList) {
      OperatorObject result = new OperatorObject(Operator.In);
      result.inList = inList;
      return result;
    }

    public static OperatorObject newLikeInOperator(ArrayList<Object> inList) {
      OperatorObject result = new OperatorObject(Operator.LikeIn);
      result.inList = inList;
      return result;
    }
  }

  public enum Operator {
    Equal, Less, LessEqual, More, MoreEqual, Like, In, LikeIn
  }

  protected HiveHBaseTableInputFormat hiveHbaseTableInputFormat = null;

  /**
   * Non-string types that shouldConvert accepts outside hyperbase mode. It is filled from
   * configuration and addInitializeType, and only membership matters, so duplicates have no
   * effect.
   */
  private final List<Type> initializeTypes = new ArrayList<Type>();
  // int and bigint conversion are enabled through the configuration
  public HBaseFilter(HiveHBaseTableInputFormat hhtif, Configuration conf) {
    hiveHbaseTableInputFormat = hhtif;

    // Each flag falls back to its ConfVars default when unset.
    boolean convertInt = conf.getBoolean(HiveConf.ConfVars.HYPERBASE_INTEGER_TRANSFORM.varname,
        HiveConf.ConfVars.HYPERBASE_INTEGER_TRANSFORM.defaultBoolVal);
    if (convertInt) {
      addInitializeType(Type.INT);
    }

    boolean convertLong = conf.getBoolean(HiveConf.ConfVars.HYPERBASE_BIGINT_TRANSFORM.varname,
        HiveConf.ConfVars.HYPERBASE_BIGINT_TRANSFORM.defaultBoolVal);
    if (convertLong) {
      addInitializeType(Type.BIGINT);
    }
  }

  public void addInitializeType(Type type) {
    initializeTypes.add(type);
  }

  /**
   * When isHyperbaseStorageHandler() is true, rowkeys and every type except STRING pass. Otherwise
   * STRING, VARCHAR and BINARY always pass, and other types pass only if listed in
   * initializeTypes, e.g. BIGINT only with the bigint transform on. isRowKey is ignored in that
   * mode.
   */
  public boolean shouldConvert(Type type, boolean isRowKey) {
    if (hiveHbaseTableInputFormat.isHyperbaseStorageHandler()) {
      if (isRowKey) {
        return true;
      }
      if (type == Type.STRING) {
        return false;
      } else {
        return true;
      }
    } else {
      if (type == Type.STRING || type == Type.VARCHAR || type == Type.BINARY) {
        return true;
      }
      for (Type t : initializeTypes) {
        if (t == type) {
          return true;
        }
      }

      return false;
    }
  }

  public abstract void merge(HBasePrimitiveColumn pc, Comparable value,
      OperatorObject operator);

  public abstract Filter getFilter();

  /**
   * Parses the constant's toString() form for the column type. A failed parse, such as "12a" for
   * INT or "300" for TINYINT, returns null, as does any unlisted type, and callers drop such
   * predicates.
   */
  public static Comparable<?> getValue(HBasePrimitiveColumn pc, Object value) {
    switch (pc.getType()) {
    case STRING:
    case BINARY:
      return value.toString();
    case INT:
      try {
        return Integer.valueOf(value.toString());
      } catch (Exception e) {
        return null;
      }
    case SMALLINT:
      try {
        return Short.valueOf(value.toString());
      } catch (Exception e) {
        return null;
      }
    case TINYINT:
      try {
        return Byte.valueOf(value.toString());
      } catch (Exception e) {
        return null;
      }
    case BIGINT:
      try {
        return Long.valueOf(value.toString());
      } catch (Exception e) {
        return null;
      }
    case DOUBLE:
      try {
        return Double.valueOf(value.toString());
      } catch (Exception e) {
        return null;
      }
    case FLOAT:
      try {
        return Float.valueOf(value.toString());
      } catch (Exception e) {
        return null;
      }
    case VARCHAR:
      return value.toString();
    default:
      return null;
    }
  }
}
