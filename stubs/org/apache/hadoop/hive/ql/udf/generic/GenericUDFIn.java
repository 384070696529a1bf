// Stand-in for the host engine's GenericUDFIn: whether the first argument equals one of the others.
package org.apache.hadoop.hive.ql.udf.generic;

import java.util.Arrays;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;

public class GenericUDFIn extends GenericUDF {
  private static final long serialVersionUID = 1L;

  @Override
  public ObjectInspector initialize(ObjectInspector[] arguments) throws HiveException {
    if (arguments.length < 2) {
      throw new HiveException("IN takes at least two arguments");
    }
    return initBoolean(arguments);
  }

  @Override
  public Object evaluate(DeferredObject[] arguments) throws HiveException {
    Object v = arg(arguments, 0);
    if (v == null) {
      return null;
    }
    boolean sawNull = false;
    for (int i = 1; i < arguments.length; i++) {
      Object o = arg(arguments, i);
      if (o == null) {
        sawNull = true;
      } else if (v.equals(o) || GenericUDFBaseCompare.compare(v, o) == 0) {
        return Boolean.TRUE;
      }
    }
    return sawNull ? null : Boolean.FALSE;
  }

  @Override
  public String getDisplayString(String[] children) {
    String[] rest = Arrays.copyOfRange(children, 1, children.length);
    return "(" + children[0] + " in (" + String.join(", ", rest) + "))";
  }
}
