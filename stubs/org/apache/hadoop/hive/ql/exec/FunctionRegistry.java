// Stand-in for the host engine's FunctionRegistry: recognises logical operators and reads function traits.
package org.apache.hadoop.hive.ql.exec;

import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.ql.udf.UDFType;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFBridge;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPAnd;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPNot;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPOr;

public final class FunctionRegistry {
  private FunctionRegistry() {
  }

  private static boolean isCall(ExprNodeDesc desc, Class<? extends GenericUDF> udf) {
    // isInstance also matches subclasses, where the library compares the function's class exactly.
    return desc instanceof ExprNodeGenericFuncDesc
        && udf.isInstance(((ExprNodeGenericFuncDesc) desc).getGenericUDF());
  }

  public static boolean isOpAnd(ExprNodeDesc desc) {
    return isCall(desc, GenericUDFOPAnd.class);
  }

  public static boolean isOpOr(ExprNodeDesc desc) {
    return isCall(desc, GenericUDFOPOr.class);
  }

  public static boolean isOpNot(ExprNodeDesc desc) {
    return isCall(desc, GenericUDFOPNot.class);
  }

  public static GenericUDF getGenericUDFForAnd() {
    return new GenericUDFOPAnd();
  }

  private static UDFType typeOf(GenericUDF udf) {
    // For a bridge only the wrapped class is read; the library checks the bridge's own annotation
    // too.
    Class<?> c = udf instanceof GenericUDFBridge ? ((GenericUDFBridge) udf).getUdfClass()
        : udf.getClass();
    return c.getAnnotation(UDFType.class);
  }

  public static boolean isDeterministic(GenericUDF udf) {
    UDFType t = typeOf(udf);
    return t == null || t.deterministic();
  }

  public static boolean isStateful(GenericUDF udf) {
    UDFType t = typeOf(udf);
    return t != null && t.stateful();
  }
}
