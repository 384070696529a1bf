// Stand-in for the host engine's UDF: the base of simple functions, found through their evaluate methods.
package org.apache.hadoop.hive.ql.exec;

public class UDF {
  public String[] getRequiredFiles() {
    return null;
  }

  public String[] getRequiredJars() {
    return null;
  }
}
