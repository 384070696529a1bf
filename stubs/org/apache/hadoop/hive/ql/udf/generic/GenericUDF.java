// Stand-in for the host engine's GenericUDF: a function over ObjectInspector-described arguments.
package org.apache.hadoop.hive.ql.udf.generic;

import java.io.Serializable;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;

public abstract class GenericUDF implements Serializable {
  private static final long serialVersionUID = 1L;
  protected transient ObjectInspector[] argOIs;

  public interface DeferredObject {
    Object get() throws HiveException;
  }

  public abstract ObjectInspector initialize(ObjectInspector[] arguments) throws HiveException;

  public abstract Object evaluate(DeferredObject[] arguments) throws HiveException;

  public abstract String getDisplayString(String[] children);

  public String getUdfName() {
    return getClass().getName();
  }

  public String[] getRequiredFiles() {
    return null;
  }

  public String[] getRequiredJars() {
    return null;
  }

  /** Keeps the argument inspectors; the result is a Java Boolean. */
  protected ObjectInspector initBoolean(ObjectInspector[] arguments) {
    argOIs = arguments;
    return PrimitiveObjectInspectorFactory.javaBooleanObjectInspector;
  }

  /** Argument i as a standard Java object (null stays null). */
  protected Object arg(DeferredObject[] arguments, int i) throws HiveException {
    return ObjectInspectorUtils.copyToStandardJavaObject(arguments[i].get(), argOIs[i]);
  }

  /**
   * SQL's three-valued AND (decisive false) or OR (decisive true): the decisive value when an
   * argument has it, else NULL when an argument is NULL, else the other value.
   */
  protected Object threeValued(DeferredObject[] arguments, boolean decisive) throws HiveException {
    boolean sawNull = false;
    for (int i = 0; i < arguments.length; i++) {
      Object b = arg(arguments, i);
      if (b == null) {
        sawNull = true;
      } else if ((Boolean) b == decisive) {
        return decisive;
      }
    }
    return sawNull ? null : !decisive;
  }

  protected static String join(String[] children, String op) {
    StringBuilder sb = new StringBuilder("(");
    for (int i = 0; i < children.length; i++) {
      sb.append(i == 0 ? "" : " " + op + " ").append(children[i]);
    }
    return sb.append(")").toString();
  }
}
