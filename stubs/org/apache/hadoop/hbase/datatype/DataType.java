// Stand-in for the host store's DataType: the order-preserving value encodings of its own table type.
package org.apache.hadoop.hbase.datatype;

import java.util.Arrays;

import org.apache.hadoop.hbase.util.Bytes;

public enum DataType {
  INTEGER(4), LONG(8), DOUBLE(8), FLOAT(4), BYTE(1), SHORT(2), BOOLEAN(1), VARCHAR(0), KEY_STRING(0);

  private final int size;

  DataType(int size) {
    this.size = size;
  }

  /** Fixed width of the type; 0 when it has none. */
  public int getSize(int fixedLength) {
    if (this == VARCHAR) {
      return fixedLength > 0 ? fixedLength : 0;
    }
    return size;
  }

  /** Bytes the encoded value at offset takes; length is VARCHAR's fixed length, -1 when unknown. */
  public int skip(byte[] bytes, int offset, int length) throws DataMayCorruptException {
    int n;
    if (this == KEY_STRING) {
      int i = offset;
      while (i < bytes.length && bytes[i] != 0) {
        i++;
      }
      if (i >= bytes.length) {
        throw new DataMayCorruptException("No string terminator after offset " + offset);
      }
      return i - offset + 1;
    } else if (this == VARCHAR) {
      n = length > 0 ? length : bytes.length - offset;
    } else {
      n = size;
    }
    if (offset < 0 || n < 0 || offset + n > bytes.length) {
      throw new DataMayCorruptException(this + " needs " + n + " bytes at offset " + offset
          + ", only " + (bytes.length - offset) + " left");
    }
    return n;
  }

  public byte[] encode(Object value) {
    if (value == null) {
      return null;
    }
    switch (this) {
    case INTEGER:
      return Bytes.toBytes(num(value).intValue() ^ Integer.MIN_VALUE);
    case LONG:
      return Bytes.toBytes(num(value).longValue() ^ Long.MIN_VALUE);
    case SHORT:
      return Bytes.toBytes((short) (num(value).shortValue() ^ 0x8000));
    case BYTE:
      return new byte[] {(byte) (num(value).byteValue() ^ 0x80)};
    case FLOAT: {
      int b = Float.floatToIntBits(num(value).floatValue());
      return Bytes.toBytes(b ^ ((b >> 31) | Integer.MIN_VALUE));
    }
    case DOUBLE: {
      long b = Double.doubleToLongBits(num(value).doubleValue());
      return Bytes.toBytes(b ^ ((b >> 63) | Long.MIN_VALUE));
    }
    case BOOLEAN: {
      boolean b = value instanceof Boolean ? (Boolean) value
          : value instanceof Number ? ((Number) value).doubleValue() != 0
          : Boolean.parseBoolean(value.toString().trim());
      return new byte[] {(byte) (b ? 1 : 0)};
    }
    case KEY_STRING:
      return Bytes.add(Bytes.toBytes(value.toString()), new byte[1]);
    default:
      return Bytes.toBytes(value.toString());
    }
  }

  public Object decode(byte[] bytes, int offset) {
    switch (this) {
    case INTEGER:
      return Bytes.toInt(bytes, offset) ^ Integer.MIN_VALUE;
    case LONG:
      return Bytes.toLong(bytes, offset) ^ Long.MIN_VALUE;
    case SHORT:
      return (short) (Bytes.toShort(bytes, offset) ^ 0x8000);
    case BYTE:
      return (byte) (bytes[offset] ^ 0x80);
    case FLOAT: {
      int b = Bytes.toInt(bytes, offset);
      return Float.intBitsToFloat(b < 0 ? b ^ Integer.MIN_VALUE : ~b);
    }
    case DOUBLE: {
      long b = Bytes.toLong(bytes, offset);
      return Double.longBitsToDouble(b < 0 ? b ^ Long.MIN_VALUE : ~b);
    }
    case BOOLEAN:
      return bytes[offset] != 0;
    case KEY_STRING: {
      int end = offset;
      while (end < bytes.length && bytes[end] != 0) {
        end++;
      }
      return Bytes.toString(bytes, offset, end - offset);
    }
    default: {
      int end = bytes.length;
      while (end > offset && bytes[end - 1] == 0) {
        end--;
      }
      return Bytes.toString(Arrays.copyOfRange(bytes, offset, end));
    }
    }
  }

  private static Number num(Object value) {
    if (value instanceof Number) {
      return (Number) value;
    }
    if (value instanceof Boolean) {
      return ((Boolean) value) ? 1 : 0;
    }
    String s = value.toString().trim();
    try {
      return Long.valueOf(s);
    } catch (NumberFormatException e) {
      return Double.valueOf(s);
    }
  }
}
