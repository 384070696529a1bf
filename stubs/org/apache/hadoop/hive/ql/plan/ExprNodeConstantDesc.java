// Stand-in for the host engine's ExprNodeConstantDesc: a literal value and its type.
package org.apache.hadoop.hive.ql.plan;

import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;

public class ExprNodeConstantDesc extends ExprNodeDesc {
  private static final long serialVersionUID = 1L;
  private Object value;

  public ExprNodeConstantDesc(Object value) {
    this(typeOf(value), value);
  }

  public ExprNodeConstantDesc(TypeInfo typeInfo, Object value) {
    super(typeInfo);
    this.value = value;
  }

  private static TypeInfo typeOf(Object v) {
    if (v instanceof String) {
      return TypeInfoFactory.stringTypeInfo;
    } else if (v instanceof Integer) {
      return TypeInfoFactory.intTypeInfo;
    } else if (v instanceof Long) {
      return TypeInfoFactory.longTypeInfo;
    } else if (v instanceof Double) {
      return TypeInfoFactory.doubleTypeInfo;
    } else if (v instanceof Boolean) {
      return TypeInfoFactory.booleanTypeInfo;
    } else if (v instanceof Short) {
      return TypeInfoFactory.shortTypeInfo;
    } else if (v instanceof Byte) {
      return TypeInfoFactory.byteTypeInfo;
    } else if (v instanceof Float) {
      return TypeInfoFactory.floatTypeInfo;
    } else if (v == null) {
      return TypeInfoFactory.voidTypeInfo;
    }
    return TypeInfoFactory.getPrimitiveTypeInfoFromJavaPrimitive(v.getClass());
  }

  public Object getValue() {
    return value;
  }

  @Override
  public String getExprString() {
    if (value == null) {
      return "null";
    }
    return value instanceof String ? "'" + value + "'" : value.toString();
  }

  @Override
  public ExprNodeDesc clone() {
    return new ExprNodeConstantDesc(typeInfo, value);
  }

  @Override
  public boolean isSame(Object o) {
    if (o == null || o.getClass() != getClass()) {
      return false;
    }
    ExprNodeConstantDesc d = (ExprNodeConstantDesc) o;
    return ExprNodeColumnDesc.eq(typeInfo, d.typeInfo) && ExprNodeColumnDesc.eq(value, d.value);
  }
}
