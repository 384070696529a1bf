// Stand-in for the host engine's ExprNodeGenericFuncDesc: a function call (a GenericUDF over child expressions).
package org.apache.hadoop.hive.ql.plan;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;

public class ExprNodeGenericFuncDesc extends ExprNodeDesc {
  private static final long serialVersionUID = 1L;
  private GenericUDF genericUDF;
  private List<ExprNodeDesc> children;

  public ExprNodeGenericFuncDesc(TypeInfo typeInfo, GenericUDF genericUDF,
      List<ExprNodeDesc> children) {
    super(typeInfo);
    this.genericUDF = genericUDF;
    setChildren(children);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    setChildren(children);
  }

  public GenericUDF getGenericUDF() {
    return genericUDF;
  }

  @Override
  public List<ExprNodeDesc> getChildren() {
    return children;
  }

  public void setChildren(List<ExprNodeDesc> children) {
    this.children = children;
    if (children != null) {
      for (ExprNodeDesc c : children) {
        c.parent = this;
      }
    }
  }

  @Override
  public String getExprString() {
    String[] s = new String[children == null ? 0 : children.size()];
    for (int i = 0; i < s.length; i++) {
      s[i] = children.get(i).getExprString();
    }
    return genericUDF.getDisplayString(s);
  }

  @Override
  public ExprNodeDesc clone() {
    List<ExprNodeDesc> c = null;
    if (children != null) {
      c = new ArrayList<ExprNodeDesc>();
      for (ExprNodeDesc d : children) {
        c.add(d.clone());
      }
    }
    // The clone shares this node's GenericUDF instance, including the argument inspectors its
    // initialize stored; Hive's clone copies the function through
    // FunctionRegistry.cloneGenericUDF.
    return new ExprNodeGenericFuncDesc(typeInfo, genericUDF, c);
  }

  @Override
  public boolean isSame(Object o) {
    if (o == null || o.getClass() != getClass()) {
      return false;
    }
    ExprNodeGenericFuncDesc d = (ExprNodeGenericFuncDesc) o;
    if (!ExprNodeColumnDesc.eq(typeInfo, d.typeInfo)
        || genericUDF.getClass() != d.genericUDF.getClass()
        || !ExprNodeColumnDesc.eq(genericUDF.getUdfName(), d.genericUDF.getUdfName())
        || (children == null ? 0 : children.size()) != (d.children == null ? 0 : d.children.size())) {
      return false;
    }
    for (int i = 0; children != null && i < children.size(); i++) {
      if (!children.get(i).isSame(d.children.get(i))) {
        return false;
      }
    }
    return true;
  }
}
