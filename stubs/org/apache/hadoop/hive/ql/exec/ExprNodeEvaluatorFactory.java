// Stand-in for the host engine's ExprNodeEvaluatorFactory: evaluators for constants and function calls.
package org.apache.hadoop.hive.ql.exec;

import java.util.List;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.plan.ExprNodeConstantDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF.DeferredObject;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;

public final class ExprNodeEvaluatorFactory {
  private ExprNodeEvaluatorFactory() {
  }

  public static ExprNodeEvaluator<?> get(ExprNodeDesc desc) throws HiveException {
    if (desc instanceof ExprNodeConstantDesc) {
      return new ExprNodeConstantEvaluator((ExprNodeConstantDesc) desc);
    }
    if (desc instanceof ExprNodeGenericFuncDesc) {
      return new FuncEvaluator((ExprNodeGenericFuncDesc) desc);
    }
    // Column and field expressions end here with an exception; the library's factory builds
    // evaluators for them too.
    throw new HiveException("No evaluator for " + (desc == null ? null : desc.getClass()));
  }

  private static class FuncEvaluator extends ExprNodeEvaluator<ExprNodeGenericFuncDesc> {
    private final ExprNodeEvaluator<?>[] children;

    FuncEvaluator(ExprNodeGenericFuncDesc expr) throws HiveException {
      super(expr);
      List<ExprNodeDesc> c = expr.getChildren();
      children = new ExprNodeEvaluator<?>[c == null ? 0 : c.size()];
      for (int i = 0; i < children.length; i++) {
        children[i] = get(c.get(i));
      }
    }

    @Override
    public ObjectInspector initialize(ObjectInspector rowInspector) throws HiveException {
      ObjectInspector[] ois = new ObjectInspector[children.length];
      for (int i = 0; i < ois.length; i++) {
        ois[i] = children[i].initialize(rowInspector);
      }
      return expr.getGenericUDF().initialize(ois);
    }

    @Override
    public Object evaluate(final Object row) throws HiveException {
      DeferredObject[] args = new DeferredObject[children.length];
      for (int i = 0; i < args.length; i++) {
        final ExprNodeEvaluator<?> child = children[i];
        // Each get() evaluates the child anew; the library's deferred object evaluates it once per
        // row.
        args[i] = () -> child.evaluate(row);
      }
      return expr.getGenericUDF().evaluate(args);
    }
  }
}
