// Stand-in for the host engine's GenericUDFOPAnd: logical AND with SQL's three-valued logic.
package org.apache.hadoop.hive.ql.udf.generic;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;

public class GenericUDFOPAnd extends GenericUDF {
  private static final long serialVersionUID = 1L;

  @Override
  public ObjectInspector initialize(ObjectInspector[] arguments) throws HiveException {
    return initBoolean(arguments);
  }

  @Override
  public Object evaluate(DeferredObject[] arguments) throws HiveException {
    return threeValued(arguments, false);
  }

  @Override
  public String getDisplayString(String[] children) {
    return join(children, "and");
  }
}
