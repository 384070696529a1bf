/*
 * Wraps an existing ExprNodeColumnDesc and adds a bsonPath string to it. Column name, table alias,
 * the partition, range and skew flags, the expression string, parent and column list are read and
 * written through the wrapped descriptor. Methods not overridden here act on the superclass's own
 * fields, of which the constructor sets only typeInfo. clone copies both the wrapped descriptor
 * and bsonPath, equality compares column, type and bsonPath, and hashCode combines the wrapped
 * descriptor's hash with bsonPath.
 */
package org.apache.hadoop.hive.hbase;

import java.util.List;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.hadoop.hive.ql.plan.Explain;
import org.apache.hadoop.hive.ql.plan.ExprNodeColumnDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;

public class HBaseExprNodeColumnDesc extends ExprNodeColumnDesc {
  private String bsonPath = null;
  private ExprNodeColumnDesc nodeColumnDesc = null;
  
  public HBaseExprNodeColumnDesc(ExprNodeColumnDesc columnDesc){
    super();
    nodeColumnDesc = columnDesc;
    // The type is copied once; a later change to the wrapped descriptor's type is not seen here.
    typeInfo = columnDesc.getTypeInfo();
  }
  
  public void setBsonPath(String bsonPath){
    this.bsonPath = bsonPath;
  }
  
  public String getBsonPath(){
    return bsonPath;
  }

  /**
   * 链接下面的方法都来自于ExprNodeColumnDesc.java中
   */
  public String getColumn() {
    return nodeColumnDesc.getColumn();
  }

  public void setColumn(String column) {
    nodeColumnDesc.setColumn(column);
  }

  public String getTabAlias() {
    return nodeColumnDesc.getTabAlias();
  }

  public void setTabAlias(String tabAlias) {
    nodeColumnDesc.setTabAlias(tabAlias);
  }
  
  public boolean getIsPartitionColOrVirtualCol() {
    return nodeColumnDesc.getIsPartitionColOrVirtualCol();
  }

  public void setIsPartitionColOrVirtualCol(boolean isPartitionCol) {
    nodeColumnDesc.setIsPartitionColOrVirtualCol(isPartitionCol);
  }

  public boolean isRangePartCol() {
    return nodeColumnDesc.isRangePartCol();
  }

  public void setRangePartCol(boolean isRangePartCol) {
    nodeColumnDesc.setRangePartCol(isRangePartCol);
  }
  
  public String toString() {
    return nodeColumnDesc.toString() + ", bsonPath : " + bsonPath;
  }

  @Explain(displayName = "expr")
  public String getExprString() {
    return nodeColumnDesc.getExprString();
  }
  
  public ExprNodeDesc getParent(){
    return nodeColumnDesc.getParent(); 
  }
  
  public List<String> getCols() {
    return nodeColumnDesc.getCols();
  }
  
  public ExprNodeDesc clone() {
    // The wrapped descriptor is cloned on its own so the copy shares no mutable state with this
    // one, and bsonPath is carried over.
    ExprNodeColumnDesc newNode =  (ExprNodeColumnDesc)nodeColumnDesc.clone();
    HBaseExprNodeColumnDesc  newDesc = new HBaseExprNodeColumnDesc(newNode);
    newDesc.setBsonPath(bsonPath);
    return newDesc;
  }
  
  public boolean equals(Object o) {
    return isSame(o);
  }
  
  public boolean isSame(Object o) {
    // Only another HBaseExprNodeColumnDesc can be equal, so a plain ExprNodeColumnDesc for the
    // same column compares unequal; the table alias is not compared.
    if (!(o instanceof HBaseExprNodeColumnDesc)) {
      return false;
    }
    HBaseExprNodeColumnDesc dest = (HBaseExprNodeColumnDesc) o;
    if (!getColumn().equals(dest.getColumn()))
      return false;

    if (!typeInfo.equals(dest.getTypeInfo()))
      return false;
    
    // Paths match when both are null or both are non-null and equal strings.
    if ((bsonPath == null && dest.getBsonPath() == null) 
        || (bsonPath != null && dest.getBsonPath() != null && bsonPath.equals(dest.getBsonPath())))
      return true;
    else
      return false;
  }
  
  public boolean isSkewedCol() {
    return nodeColumnDesc.isSkewedCol();
  }
  
  public void setSkewedCol(boolean isSkewedCol) {
    nodeColumnDesc.setSkewedCol(isSkewedCol);
  }
  
  public int hashCode(){
    // Starts from the wrapped descriptor's hash and mixes in bsonPath, so wrappers of one column
    // with different paths usually hash differently.
    int superHashCode = nodeColumnDesc.hashCode();
    HashCodeBuilder builder = new HashCodeBuilder();
    builder.appendSuper(superHashCode);
    builder.append(bsonPath);
    return builder.toHashCode();
  }
}
