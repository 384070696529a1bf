// Stand-in for the host engine's GenericUDFOPEqualOrGreaterThan: the comparison a >= b.
package org.apache.hadoop.hive.ql.udf.generic;

public class GenericUDFOPEqualOrGreaterThan extends GenericUDFBaseCompare {
  private static final long serialVersionUID = 1L;

  public GenericUDFOPEqualOrGreaterThan() {
    super(">=");
  }

  @Override
  protected boolean accept(int cmp) {
    return cmp >= 0;
  }
}
