// Stand-in for the host engine's DecimalTypeInfo: the type decimal(precision, scale).
package org.apache.hadoop.hive.serde2.typeinfo;

import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory;

public class DecimalTypeInfo extends PrimitiveTypeInfo {
  private static final long serialVersionUID = 1L;
  private final int precision;
  private final int scale;

  public DecimalTypeInfo(int precision, int scale) {
    this.precision = precision;
    this.scale = scale;
    setTypeName("decimal(" + precision + "," + scale + ")");
  }

  public int getPrecision() {
    return precision;
  }

  public int getScale() {
    return scale;
  }

  @Override
  public PrimitiveCategory getPrimitiveCategory() {
    return PrimitiveCategory.DECIMAL;
  }
}
