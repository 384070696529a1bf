// Stand-in for the host engine's GenericUDFOPNot: logical NOT (null stays null).
package org.apache.hadoop.hive.ql.udf.generic;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;

public class GenericUDFOPNot extends GenericUDF {
  private static final long serialVersionUID = 1L;

  @Override
  public ObjectInspector initialize(ObjectInspector[] arguments) throws HiveException {
    if (arguments.length != 1) {
      throw new HiveException("NOT takes one argument");
    }
    return initBoolean(arguments);
  }

  @Override
  public Object evaluate(DeferredObject[] arguments) throws HiveException {
    Object b = arg(arguments, 0);
    return b == null ? null : Boolean.valueOf(!(Boolean) b);
  }

  @Override
  public String getDisplayString(String[] children) {
    return "(not " + children[0] + ")";
  }
}
