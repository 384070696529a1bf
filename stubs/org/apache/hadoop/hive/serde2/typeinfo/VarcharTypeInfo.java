// Stand-in for the host engine's VarcharTypeInfo: the type varchar(n).
package org.apache.hadoop.hive.serde2.typeinfo;

import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory;

public class VarcharTypeInfo extends PrimitiveTypeInfo {
  private static final long serialVersionUID = 1L;
  private final int length;

  /**
   * Any length is accepted here, while Hive rejects lengths outside 1 to 65535.
   */
  public VarcharTypeInfo(int length) {
    this.length = length;
    setTypeName("varchar(" + length + ")");
  }

  public int getLength() {
    return length;
  }

  @Override
  public PrimitiveCategory getPrimitiveCategory() {
    return PrimitiveCategory.VARCHAR;
  }
}
