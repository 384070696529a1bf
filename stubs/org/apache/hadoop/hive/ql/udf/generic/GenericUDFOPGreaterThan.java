// Stand-in for the host engine's GenericUDFOPGreaterThan: the comparison a > b.
package org.apache.hadoop.hive.ql.udf.generic;

public class GenericUDFOPGreaterThan extends GenericUDFBaseCompare {
  private static final long serialVersionUID = 1L;

  public GenericUDFOPGreaterThan() {
    super(">");
  }

  @Override
  protected boolean accept(int cmp) {
    return cmp > 0;
  }
}
