// Stand-in for the host store's ExprFactory: builds column, constant, bytes-range and in expressions.
package org.apache.hadoop.hbase.expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.expr.result.BytesRangeResult;
import org.apache.hadoop.hbase.expr.result.BytesResult;
import org.apache.hadoop.hbase.expr.result.CollectionResult;
import org.apache.hadoop.hbase.expr.result.Result;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.bson.util.BsonNode;

public final class ExprFactory {
  private ExprFactory() {
  }

  public static ExprInterface createVariableExpr(byte[] family, byte[] qualifier) {
    return new Var(family, qualifier, null);
  }

  public static ExprInterface createVariableExpr(byte[] family, byte[] qualifier, BsonNode[] path) {
    return new Var(family, qualifier, path);
  }

  public static ExprInterface createConstExpr(Result result) {
    return new Const(result);
  }

  public static ExprInterface createBytesRangeExpr(ExprInterface variable, ExprInterface constCollection) {
    return new Pred("bytesRange", variable, Arrays.asList(constCollection));
  }

  public static ExprInterface createMultiBytesRangeExpr(ExprInterface variable, List<ExprInterface> constCollections) {
    return new Pred("multiBytesRange", variable, constCollections);
  }

  public static ExprInterface createInExpr(ExprInterface variable, ExprInterface constCollection) {
    return new Pred("in", variable, Arrays.asList(constCollection));
  }

  private static final class Var implements ExprInterface {
    private final byte[] family;
    private final byte[] qualifier;
    private final BsonNode[] path;

    Var(byte[] family, byte[] qualifier, BsonNode[] path) {
      this.family = family;
      this.qualifier = qualifier;
      this.path = path;
    }

    @Override
    public Object evaluate(org.apache.hadoop.hbase.client.Result row) {
      return row.getValue(family, qualifier);
    }

    @Override
    public String toString() {
      return Bytes.toString(family) + ":" + Bytes.toString(qualifier)
          + (path == null ? "" : Arrays.toString(path));
    }
  }

  private static final class Const implements ExprInterface {
    private final Result result;

    Const(Result result) {
      this.result = result;
    }

    @Override
    public Object evaluate(org.apache.hadoop.hbase.client.Result row) {
      return result;
    }

    @Override
    public String toString() {
      return String.valueOf(result);
    }
  }

  /** bytesRange: every range of the collection holds; multiBytesRange: that, for one of the
   *  collections; in: the value equals one of the collection's bytes. */
  private static final class Pred implements ExprInterface {
    private final String op;
    private final ExprInterface variable;
    private final ArrayList<ExprInterface> collections;

    Pred(String op, ExprInterface variable, List<ExprInterface> collections) {
      this.op = op;
      this.variable = variable;
      this.collections = new ArrayList<ExprInterface>(collections);
    }

    @Override
    public Object evaluate(org.apache.hadoop.hbase.client.Result row) {
      if (variable instanceof Var && ((Var) variable).path != null) {
        return Boolean.TRUE;
      }
      Object v = variable.evaluate(row);
      if (!(v instanceof byte[])) {
        return Boolean.FALSE;
      }
      byte[] value = (byte[]) v;
      for (ExprInterface c : collections) {
        Object r = c.evaluate(row);
        if (r instanceof CollectionResult && holds(value, ((CollectionResult) r).getCollection())) {
          return Boolean.TRUE;
        }
      }
      return Boolean.FALSE;
    }

    private boolean holds(byte[] value, List<Result> items) {
      boolean in = op.equals("in");
      for (Result item : items) {
        if (in) {
          if (item instanceof BytesResult && Bytes.equals(value, ((BytesResult) item).getBytes())) {
            return true;
          }
        } else if (!(item instanceof BytesRangeResult)
            || !inRange(value, ((BytesRangeResult) item).getBytesRange())) {
          return false;
        }
      }
      return !in;
    }

    private static boolean inRange(byte[] value, HyperbaseProtos.Result.BytesRange r) {
      int off = r.getOffset();
      if (off < 0 || value.length < off) {
        return false;
      }
      if (r.hasLowerBound()) {
        byte[] lo = r.getLowerBound().toByteArray();
        int c = Bytes.compareTo(lo, 0, lo.length, value, off, value.length - off);
        if (c > 0 || (c == 0 && !r.getIncludeLowerBound())) {
          return false;
        }
      }
      if (r.hasUpperBound()) {
        byte[] hi = r.getUpperBound().toByteArray();
        int n = Math.min(hi.length, value.length - off);
        int c = Bytes.compareTo(hi, 0, hi.length, value, off, n);
        if (c < 0 || (c == 0 && !r.getIncludeUpperBound())) {
          return false;
        }
      }
      return true;
    }

    @Override
    public String toString() {
      return op + "(" + variable + ", " + collections + ")";
    }
  }
}
