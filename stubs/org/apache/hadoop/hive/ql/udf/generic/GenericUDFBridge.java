// Stand-in for the host engine's GenericUDFBridge: runs a simple UDF's evaluate method by reflection.
package org.apache.hadoop.hive.ql.udf.generic;

import java.lang.reflect.Method;

import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorConverters;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorConverters.Converter;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory.ObjectInspectorOptions;
import org.apache.hadoop.util.ReflectionUtils;

public class GenericUDFBridge extends GenericUDF {
  private static final long serialVersionUID = 1L;
  private final String udfName;
  private final boolean isOperator;
  private final Class<? extends UDF> udfClass;
  private transient UDF udf;
  private transient Method method;
  private transient Converter[] converters;

  public GenericUDFBridge(String udfName, boolean isOperator, Class<? extends UDF> udfClass) {
    this.udfName = udfName;
    this.isOperator = isOperator;
    this.udfClass = udfClass;
  }

  @Override
  public String getUdfName() {
    return udfName;
  }

  public Class<? extends UDF> getUdfClass() {
    return udfClass;
  }

  @Override
  public ObjectInspector initialize(ObjectInspector[] arguments) throws HiveException {
    method = null;
    // Takes the first public evaluate with as many parameters as arguments, whatever their types;
    // Hive's bridge asks the UDF's method resolver for the evaluate that fits the argument types.
    for (Method m : udfClass.getMethods()) {
      if (m.getName().equals("evaluate") && m.getParameterTypes().length == arguments.length) {
        method = m;
        break;
      }
    }
    if (method == null) {
      throw new HiveException("No evaluate method with " + arguments.length + " arguments in "
          + udfClass.getName());
    }
    udf = ReflectionUtils.newInstance(udfClass, null);
    converters = new Converter[arguments.length];
    for (int i = 0; i < arguments.length; i++) {
      converters[i] = ObjectInspectorConverters.getConverter(arguments[i], ObjectInspectorFactory
          .getReflectionObjectInspector(method.getGenericParameterTypes()[i],
              ObjectInspectorOptions.JAVA));
    }
    return ObjectInspectorFactory.getReflectionObjectInspector(method.getGenericReturnType(),
        ObjectInspectorOptions.JAVA);
  }

  @Override
  public Object evaluate(DeferredObject[] arguments) throws HiveException {
    Object[] args = new Object[arguments.length];
    for (int i = 0; i < args.length; i++) {
      args[i] = converters[i].convert(arguments[i].get());
    }
    try {
      return method.invoke(udf, args);
    } catch (Exception e) {
      throw new HiveException("Failed to evaluate " + udfName, e);
    }
  }

  @Override
  public String getDisplayString(String[] children) {
    // A one-argument operator prints as a call, "-(x)"; Hive prints it as a prefix, "(- x)".
    if (isOperator && children.length == 2) {
      return "(" + children[0] + " " + udfName + " " + children[1] + ")";
    }
    return udfName + "(" + String.join(", ", children) + ")";
  }
}
