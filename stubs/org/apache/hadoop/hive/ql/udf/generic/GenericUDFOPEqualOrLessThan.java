// Stand-in for the host engine's GenericUDFOPEqualOrLessThan: the comparison a <= b.
package org.apache.hadoop.hive.ql.udf.generic;

public class GenericUDFOPEqualOrLessThan extends GenericUDFBaseCompare {
  private static final long serialVersionUID = 1L;

  public GenericUDFOPEqualOrLessThan() {
    super("<=");
  }

  @Override
  protected boolean accept(int cmp) {
    return cmp <= 0;
  }
}
