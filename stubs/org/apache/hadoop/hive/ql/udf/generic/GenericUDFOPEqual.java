// Stand-in for the host engine's GenericUDFOPEqual: the comparison a = b.
package org.apache.hadoop.hive.ql.udf.generic;

public class GenericUDFOPEqual extends GenericUDFBaseCompare {
  private static final long serialVersionUID = 1L;

  public GenericUDFOPEqual() {
    super("=");
  }

  @Override
  protected boolean accept(int cmp) {
    return cmp == 0;
  }
}
