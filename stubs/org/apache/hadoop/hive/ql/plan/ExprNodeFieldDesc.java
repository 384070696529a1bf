// Stand-in for the host engine's ExprNodeFieldDesc: access to a field of a struct-valued expression.
package org.apache.hadoop.hive.ql.plan;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;

public class ExprNodeFieldDesc extends ExprNodeDesc {
  private static final long serialVersionUID = 1L;
  private final ExprNodeDesc desc;
  private final String fieldName;
  private final Boolean isList;

  public ExprNodeFieldDesc(TypeInfo typeInfo, ExprNodeDesc desc, String fieldName, Boolean isList) {
    super(typeInfo);
    this.desc = desc;
    this.fieldName = fieldName;
    this.isList = isList;
    desc.parent = this;
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    desc.parent = this;
  }

  public ExprNodeDesc getDesc() {
    return desc;
  }

  @Override
  public List<ExprNodeDesc> getChildren() {
    List<ExprNodeDesc> c = new ArrayList<ExprNodeDesc>();
    c.add(desc);
    return c;
  }

  @Override
  public String getExprString() {
    return desc.getExprString() + "." + fieldName;
  }

  @Override
  public ExprNodeDesc clone() {
    return new ExprNodeFieldDesc(typeInfo, desc.clone(), fieldName, isList);
  }

  @Override
  public boolean isSame(Object o) {
    if (o == null || o.getClass() != getClass()) {
      return false;
    }
    ExprNodeFieldDesc d = (ExprNodeFieldDesc) o;
    return desc.isSame(d.desc) && ExprNodeColumnDesc.eq(fieldName, d.fieldName)
        && ExprNodeColumnDesc.eq(isList, d.isList) && ExprNodeColumnDesc.eq(typeInfo, d.typeInfo);
  }
}
