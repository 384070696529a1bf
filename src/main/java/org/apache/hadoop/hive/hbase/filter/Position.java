package org.apache.hadoop.hive.hbase.filter;

/**
 * Position.
 * the key start and length in row.
 */
class Position {

  Position(int start, int len, int offset) {
    this.start = start;
    this.len = len;
    this.offset = offset;
  }
  // the start offset of the factor field
  int start;
  //the length in the row
  int len;
  /**
   * The gap after this field before the next one starts.
   */
  int offset = 0;

  int getEnd() {
    return start + len;
  }

  int getNextStart() {
    return getEnd() + offset;
  }

  boolean isValid() {
    return start >= 0 && len > 0;
  }

  @Override
  public boolean equals (Object obj) {
    if (obj instanceof Position) {
      // offset is not compared in equals.
      return ((Position)obj).start == start && ((Position)obj).len == len;
    }
    return false;
  }

  @Override
  public String toString() {
    return start + "(" + len + ")";
  }
}
