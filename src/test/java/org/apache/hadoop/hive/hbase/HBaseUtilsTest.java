/*
 * Checks getNextBA, which the asserts show adds one to the last byte and carries into earlier
 * bytes. It returns an empty array when every byte is 0xFF or when the input is empty.
 */
package org.apache.hadoop.hive.hbase;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class HBaseUtilsTest {
  /**
   * Narrows each int to a byte, so 0xFF becomes -1.
   */
  private static byte[] b(int... values) {
    byte[] bytes = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      bytes[i] = (byte) values[i];
    }
    return bytes;
  }

  @Test
  public void nextByteArray() {
    assertArrayEquals(b(1, 3), HBaseUtils.getNextBA(b(1, 2)));
    assertArrayEquals(b(2, 0), HBaseUtils.getNextBA(b(1, 0xFF)));
    assertArrayEquals(b(0xFF), HBaseUtils.getNextBA(b(0xFE)));
    assertArrayEquals(b(), HBaseUtils.getNextBA(b(0xFF, 0xFF)));
    assertArrayEquals(b(), HBaseUtils.getNextBA(b()));
  }
}
