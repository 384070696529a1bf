/*
 * Describes one flattened primitive column: its type, storage format, whether it belongs to the
 * rowkey or a struct, its leaf offset, byte width and the HBase qualifier and family it maps to.
 * The nested Type enum converts Hive primitive categories, and getHyperbaseTypeByteSize turns a
 * type plus an optional declared length into a width. Name, type, format and struct flag are fixed
 * at construction, while width, type parameters, struct key length, mapping names and bsonPath can
 * be set afterwards.
 */
package org.apache.hadoop.hive.hbase.hyperbase.schema;

import org.apache.hadoop.hbase.datatype.DataType;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;

public class HBasePrimitiveColumn {
  public static enum Type {
    STRING, BINARY, TIMESTAMP, INT, BIGINT, DOUBLE, FLOAT, TINYINT, BOOLEAN,
    SMALLINT, VARCHAR, DATE, UNKNOWN; // TODO: HBase data type is not supported DECIMAL

    /**
     * Categories without a case here, such as decimal or char, map to UNKNOWN rather than null.
     */
    public static Type valueOf(PrimitiveObjectInspector.PrimitiveCategory pc) {
      switch (pc) {
      case BOOLEAN:
        return BOOLEAN;
      case BYTE:
        return TINYINT;
      case SHORT:
        return SMALLINT;
      case INT:
        return INT;
      case LONG:
        return BIGINT;
      case BINARY:
        return BINARY;
      case FLOAT:
        return FLOAT;
      case DOUBLE:
        return DOUBLE;
      case STRING:
        return STRING;
      case VARCHAR:
        return VARCHAR;
      case TIMESTAMP:
        return TIMESTAMP;
      case DATE:
        return DATE;
      default:
        return UNKNOWN;
      }
    }
  }


  /**
   * String, binary, timestamp and every type without a case, including DATE and UNKNOWN, give 0;
   * the rest ask the matching DataType for its size, passing fixedLength through, which the parser
   * sets to -1 when no length is declared.
   */
  public static int getHyperbaseTypeByteSize(Type type, int fixedLength) {
    switch (type) {
    case STRING:
      return 0;
    case BINARY:
      return 0;
    case TIMESTAMP:
      return 0;
    case INT:
      return DataType.INTEGER.getSize(fixedLength);
    case BIGINT:
      return DataType.LONG.getSize(fixedLength);
    case DOUBLE:
      return DataType.DOUBLE.getSize(fixedLength);
    case FLOAT:
      return DataType.FLOAT.getSize(fixedLength);
    case TINYINT:
      return DataType.BYTE.getSize(fixedLength);
    case SMALLINT:
      return DataType.SHORT.getSize(fixedLength);
    case BOOLEAN:
      return DataType.BOOLEAN.getSize(fixedLength);
    case VARCHAR:
      return DataType.VARCHAR.getSize(fixedLength);
    default:
      return 0;
    }
  }

  private String hbaseColumn;
  private String hbaseColumnFamily;
  /**
   * Number of fields in the struct that directly holds this column; the parser sets 1 for a
   * top-level column.
   */
  private int structKeyLength;
  private boolean isRowkey;
  private final boolean isStructColumn;
  /**
   * Position of this leaf among the primitive leaves of its top-level column, counted depth-first
   * from 0.
   */
  private int offset;
  /**
   * Byte width; 0 until setWidth is called, and 0 is also what the size lookup gives for unsized
   * types.
   */
  private int width;
  private final String name;
  private final Type type;
  private final boolean isBinary;

  /**
   * Declared character length recorded by the parser for varchar and length-typed columns; stays 0
   * otherwise.
   */
  private int typeParams = 0;
  private String bsonPath = null;

  public int getTypeParams() {
    return typeParams;
  }

  public void setTypeParams(int typeParams) {
    this.typeParams = typeParams;
  }

  /**
   * Leaves isRowkey false, offset 0 and both HBase names null until they are set.
   */
  public HBasePrimitiveColumn(
      String name,
      Type type,
      boolean isBinary,
      boolean isStructColumn) {
    this.name = name;
    this.width = 0;
    this.type = type;
    this.isBinary = isBinary;
    this.isStructColumn = isStructColumn;
  }

  /**
   * The only constructor taking an initial width; the others start it at 0.
   */
  public HBasePrimitiveColumn(
      String name,
      Type type,
      int width,
      boolean isBinary,
      boolean isStructColumn,
      boolean isRowkey,
      int offset,
      String hbaseColumn,
      String hbaseColumnFamily) {
    this.name = name;
    this.type = type;
    this.isBinary = isBinary;
    this.isStructColumn = isStructColumn;
    this.width = width;
    this.isRowkey = isRowkey;
    this.offset = offset;
    this.hbaseColumn = hbaseColumn;
    this.hbaseColumnFamily = hbaseColumnFamily;
  }

  public HBasePrimitiveColumn(String name,
      Type type,
      boolean isBinary,
      boolean isStructColumn,
      boolean isRowkey,
      int offset,
      String hbaseColumn,
      String hbaseColumnFamily) {
    this.name = name;
    this.type = type;
    this.isBinary = isBinary;
    this.isStructColumn = isStructColumn;
    this.width = 0;
    this.isRowkey = isRowkey;
    this.offset = offset;
    this.hbaseColumn = hbaseColumn;
    this.hbaseColumnFamily = hbaseColumnFamily;
  }

  public void setHBaseColumn(String column) {
    hbaseColumn = column;
  }

  public void setHBaseColumnFamily(String columnFamily) {
    hbaseColumnFamily = columnFamily;
  }

  public String getHBaseColumn() {
    return hbaseColumn;
  }

  public void setStructKeyLength(int len) {
    this.structKeyLength = len;
  }

  public int getStructKeyLength() {
    return structKeyLength;
  }

  public String getHBaseColumnFamily() {
    return hbaseColumnFamily;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public boolean isRowkey() {
    return this.isRowkey;
  }

  public int getOffset() {
    return this.offset;
  }

  public String getName() {
    return name;
  }

  public HBasePrimitiveColumn.Type getType() {
    return type;
  }

  public int width() {
    return width;
  }

  public boolean isStructColumn() {
    return isStructColumn;
  }

  public boolean isBinary() {
    return isBinary;
  }

  public void setBsonPath(String bsonPath) {
    this.bsonPath = bsonPath;
  }

  public String getBsonPath() {
    return this.bsonPath;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    // Yields text such as "info.age[int:4] (1):STRUCT#s,HBase[age:cf]" for a string-format struct
    // leaf with qualifier age in family cf; the qualifier is printed before the family.
    sb.append(name).append("[").append(type.toString().toLowerCase()).append(":").append(width).append("]");
    sb.append(" (").append((isRowkey ? "Rowkey:" : "") + offset).append(")");
    sb.append(isStructColumn ? ":STRUCT" : "");
    sb.append(isBinary ? "#b" : "#s");
    // Rowkey columns omit the HBase mapping, so their text ends at the format marker unless a BSON
    // path follows.
    if (!isRowkey) {
      sb.append(",HBase[").append(hbaseColumn).append(":").append(hbaseColumnFamily).append("]");
    }

    if (bsonPath != null) {
      sb.append(", BsonPath : " + bsonPath);
    }

    return sb.toString();
  }

}
