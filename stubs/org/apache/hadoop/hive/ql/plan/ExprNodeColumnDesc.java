// Stand-in for the host engine's ExprNodeColumnDesc: a reference to a table column.
package org.apache.hadoop.hive.ql.plan;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;

public class ExprNodeColumnDesc extends ExprNodeDesc {
  private static final long serialVersionUID = 1L;
  private String column;
  private String tabAlias;
  private boolean isPartitionColOrVirtualCol;
  private boolean isSkewedCol;
  private boolean isRangePartCol;

  public ExprNodeColumnDesc() {
  }

  public ExprNodeColumnDesc(TypeInfo typeInfo, String column, String tabAlias,
      boolean isPartitionColOrVirtualCol) {
    this(typeInfo, column, tabAlias, isPartitionColOrVirtualCol, false);
  }

  public ExprNodeColumnDesc(TypeInfo typeInfo, String column, String tabAlias,
      boolean isPartitionColOrVirtualCol, boolean isSkewedCol) {
    super(typeInfo);
    this.column = column;
    this.tabAlias = tabAlias;
    this.isPartitionColOrVirtualCol = isPartitionColOrVirtualCol;
    this.isSkewedCol = isSkewedCol;
  }

  public String getColumn() {
    return column;
  }

  public void setColumn(String column) {
    this.column = column;
  }

  public String getTabAlias() {
    return tabAlias;
  }

  public void setTabAlias(String tabAlias) {
    this.tabAlias = tabAlias;
  }

  public boolean getIsPartitionColOrVirtualCol() {
    return isPartitionColOrVirtualCol;
  }

  public void setIsPartitionColOrVirtualCol(boolean isPartitionColOrVirtualCol) {
    this.isPartitionColOrVirtualCol = isPartitionColOrVirtualCol;
  }

  public boolean isSkewedCol() {
    return isSkewedCol;
  }

  public void setSkewedCol(boolean isSkewedCol) {
    this.isSkewedCol = isSkewedCol;
  }

  public boolean isRangePartCol() {
    return isRangePartCol;
  }

  public void setRangePartCol(boolean isRangePartCol) {
    this.isRangePartCol = isRangePartCol;
  }

  @Override
  public String getExprString() {
    return getColumn();
  }

  @Override
  public List<String> getCols() {
    List<String> cols = new ArrayList<String>();
    cols.add(getColumn());
    return cols;
  }

  @Override
  public ExprNodeDesc clone() {
    ExprNodeColumnDesc c = new ExprNodeColumnDesc(typeInfo, column, tabAlias,
        isPartitionColOrVirtualCol, isSkewedCol);
    c.isRangePartCol = isRangePartCol;
    return c;
  }

  /**
   * Requires exactly the same class and compares column and type null-safely, so two null columns
   * match; Hive's isSame tests instanceof and calls column.equals, which throws
   * NullPointerException on a null column.
   */
  @Override
  public boolean isSame(Object o) {
    if (o == null || o.getClass() != getClass()) {
      return false;
    }
    ExprNodeColumnDesc d = (ExprNodeColumnDesc) o;
    return eq(getColumn(), d.getColumn()) && eq(typeInfo, d.getTypeInfo());
  }

  static boolean eq(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  @Override
  public boolean equals(Object o) {
    return isSame(o);
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder().append(column).append(tabAlias).append(typeInfo).toHashCode();
  }
}
