// Stand-in for the host engine's GenericUDFBaseCompare: compares two arguments' standard Java values.
package org.apache.hadoop.hive.ql.udf.generic;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;

public abstract class GenericUDFBaseCompare extends GenericUDF {
  private static final long serialVersionUID = 1L;
  private final String opDisplay;

  protected GenericUDFBaseCompare(String opDisplay) {
    this.opDisplay = opDisplay;
  }

  /** Whether a comparison result (negative, zero, positive) satisfies this operator. */
  protected abstract boolean accept(int cmp);

  @Override
  public ObjectInspector initialize(ObjectInspector[] arguments) throws HiveException {
    if (arguments.length != 2) {
      throw new HiveException(getClass().getSimpleName() + " takes two arguments");
    }
    return initBoolean(arguments);
  }

  @Override
  public Object evaluate(DeferredObject[] arguments) throws HiveException {
    Object a = arg(arguments, 0);
    Object b = a == null ? null : arg(arguments, 1);
    return b == null ? null : Boolean.valueOf(accept(compare(a, b)));
  }

  /** Numbers of different classes compare by value; otherwise Comparable. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  static int compare(Object a, Object b) {
    if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass()) {
      return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    }
    return ((Comparable) a).compareTo(b);
  }

  @Override
  public String getDisplayString(String[] children) {
    return join(children, opDisplay);
  }
}
