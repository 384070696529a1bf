// Stand-in for the host engine's ExprNodeConstantEvaluator: yields a constant as a writable.
package org.apache.hadoop.hive.ql.exec;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.plan.ExprNodeConstantDesc;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils.ObjectInspectorCopyOption;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;

public class ExprNodeConstantEvaluator extends ExprNodeEvaluator<ExprNodeConstantDesc> {
  private transient Object writable;

  public ExprNodeConstantEvaluator(ExprNodeConstantDesc expr) {
    super(expr);
  }

  @Override
  public ObjectInspector initialize(ObjectInspector rowInspector) throws HiveException {
    ObjectInspector javaOI =
        TypeInfoUtils.getStandardJavaObjectInspectorFromTypeInfo(expr.getTypeInfo());
    // The Java value converted to the writable its type uses (Text, IntWritable, ...).
    writable = ObjectInspectorUtils.copyToStandardObject(expr.getValue(), javaOI,
        ObjectInspectorCopyOption.WRITABLE);
    // This is a plain writable inspector, not the constant inspector the library returns.
    return TypeInfoUtils.getStandardWritableObjectInspectorFromTypeInfo(expr.getTypeInfo());
  }

  @Override
  public Object evaluate(Object row) throws HiveException {
    // The value is null until initialize runs; the library's evaluator holds its constant from
    // construction.
    return writable;
  }
}
