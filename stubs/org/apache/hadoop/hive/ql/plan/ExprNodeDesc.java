// Stand-in for the host engine's ExprNodeDesc: a node of a typed expression tree.
package org.apache.hadoop.hive.ql.plan;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;

import org.apache.hadoop.hive.ql.lib.Node;
import org.apache.hadoop.hive.serde2.typeinfo.DecimalTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.hive.serde2.typeinfo.VarcharTypeInfo;

public abstract class ExprNodeDesc implements Serializable, Node {
  private static final long serialVersionUID = 1L;
  protected TypeInfo typeInfo;
  transient ExprNodeDesc parent;

  public ExprNodeDesc() {
  }

  public ExprNodeDesc(TypeInfo typeInfo) {
    this.typeInfo = typeInfo;
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // hive-serde 0.12's TypeInfos compare by identity: take the shared instance again.
    if (typeInfo != null && !(typeInfo instanceof VarcharTypeInfo)
        && !(typeInfo instanceof DecimalTypeInfo)) {
      typeInfo = TypeInfoUtils.getTypeInfoFromTypeString(typeInfo.getTypeName());
    }
  }

  public TypeInfo getTypeInfo() {
    return typeInfo;
  }

  @Override
  public List<ExprNodeDesc> getChildren() {
    return null;
  }

  public abstract String getExprString();

  public String getTypeString() {
    return typeInfo.getTypeName();
  }

  public List<String> getCols() {
    return null;
  }

  public ExprNodeDesc getParent() {
    return parent;
  }

  @Override
  public abstract ExprNodeDesc clone();

  public abstract boolean isSame(Object o);

  @Override
  public String toString() {
    return getExprString();
  }

  @Override
  public int hashCode() {
    // A null expression string hashes to 0 here; Hive's own hashCode calls
    // getExprString().hashCode() directly, which throws NullPointerException on null.
    String s = getExprString();
    return s == null ? 0 : s.hashCode();
  }
}
