// Stand-in for the host engine's GenericUDFOPLessThan: the comparison a < b.
package org.apache.hadoop.hive.ql.udf.generic;

public class GenericUDFOPLessThan extends GenericUDFBaseCompare {
  private static final long serialVersionUID = 1L;

  public GenericUDFOPLessThan() {
    super("<");
  }

  @Override
  protected boolean accept(int cmp) {
    return cmp < 0;
  }
}
