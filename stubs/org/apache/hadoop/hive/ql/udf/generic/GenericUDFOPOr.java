// Stand-in for the host engine's GenericUDFOPOr: logical OR with SQL's three-valued logic.
package org.apache.hadoop.hive.ql.udf.generic;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;

public class GenericUDFOPOr extends GenericUDF {
  private static final long serialVersionUID = 1L;

  @Override
  public ObjectInspector initialize(ObjectInspector[] arguments) throws HiveException {
    return initBoolean(arguments);
  }

  @Override
  public Object evaluate(DeferredObject[] arguments) throws HiveException {
    boolean sawNull = false;
    for (int i = 0; i < arguments.length; i++) {
      Object b = arg(arguments, i);
      if (b == null) {
        sawNull = true;
      } else if ((Boolean) b) {
        return Boolean.TRUE;
      }
    }
    return sawNull ? null : Boolean.FALSE;
  }

  @Override
  public String getDisplayString(String[] children) {
    return join(children, "or");
  }
}
