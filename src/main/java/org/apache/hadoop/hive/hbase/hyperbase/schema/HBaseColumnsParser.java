/*
 * Flattens the Hive columns of an HBase-mapped table into a map of primitive leaf columns keyed by
 * dotted path, each with its storage format, rowkey flag, leaf offset and byte width. The
 * constructor first parses the optional rowkey width list and per-column width list.
 * flatPrimitiveColumns then walks each mapped column, resolving binary or string format through
 * getStorageFormatOfKey and descending into structs through parseColumnType and
 * parseNonPrimitiveColumnType. The structColumnOffset field is shared by that recursion and reset
 * before each top-level column, so calls on one instance must not overlap.
 */
package org.apache.hadoop.hive.hbase.hyperbase.schema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.hbase.HBaseSerDe;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.hadoop.hive.serde2.typeinfo.DecimalTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.StructTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.VarcharTypeInfo;

public class HBaseColumnsParser {
  static final Log LOG = LogFactory.getLog(HBaseColumnsParser.class);

  /**
   * Counts primitive leaves seen so far within the current top-level column; each leaf takes it as
   * its offset, which indexes rowkeyWidth for rowkey parts.
   */
  private int structColumnOffset = 0;
  private List<HBaseSerDe.ColumnMapping> columnMapping = null;
  private String defaultStorageLevel = "";
  private boolean isHyperbaseStorage = false;

  /**
   * Rowkey part widths by leaf offset; empty when none was given or any entry failed to parse.
   */
  private int[] rowkeyWidth = null;
  /**
   * Widths of non-rowkey columns keyed by the full dotted column name, used only on the plain
   * HBase path.
   */
  private HashMap<String, Integer> columnWidth = new HashMap<String, Integer>();

  public HBaseColumnsParser(List<HBaseSerDe.ColumnMapping> columnMapping, String defaultStorageLevel, boolean isHyperbaseStorage,
      String rowkeyWidth) {
    this(columnMapping, defaultStorageLevel, isHyperbaseStorage, rowkeyWidth, null);
  }

  public HBaseColumnsParser(List<HBaseSerDe.ColumnMapping> columnMapping, String defaultStorageLevel, boolean isHyperbaseStorage,
      String rowkeyWidth, String columnWidth) {
    this.columnMapping = columnMapping;
    this.defaultStorageLevel = defaultStorageLevel;
    this.isHyperbaseStorage = isHyperbaseStorage;

    // Parses a list such as "4,8" into {4, 8}; a single bad entry such as "4,x" discards the whole
    // list, leaving no rowkey widths.
    if (rowkeyWidth != null && !rowkeyWidth.isEmpty()) {
      String[] rowkeyWidthStrs = rowkeyWidth.split(",");
      this.rowkeyWidth = new int[rowkeyWidthStrs.length];

      int idx = 0;
      try {
        for (String r : rowkeyWidthStrs) {
          this.rowkeyWidth[idx] = Integer.valueOf(r);
          idx++;
        }
      } catch (Exception e) {
        LOG.warn("Parse hyperbase key width error at " + idx + " message is : " + e.getMessage());
        this.rowkeyWidth = new int[0];
      }
    } else {
      this.rowkeyWidth = new int[0];
    }

    // Entries without exactly one colon are logged and skipped, but a non-numeric width throws out
    // of the loop, so earlier entries are kept and later ones lost; "a:1,b,c:x,d:2" keeps only
    // a=1.
    if (columnWidth != null && !columnWidth.isEmpty()) {
      String[] columnWidthMapping = columnWidth.split(",");
      try {
        for (String r : columnWidthMapping) {
          String[] kv = r.split(":");
          if (kv.length != 2) {
            LOG.warn("Please set hyperbase column width as " +
                "\"a:1,b:2,c:3,[ColumnName]:[ColumnWidth]\".");
          } else {
            this.columnWidth.put(kv[0], Integer.valueOf(kv[1]));
          }
        }
      } catch (Exception e) {
        LOG.warn("Please set hyperbase column width as " +
            "\"a:1,b:2,c:3,[ColumnName]:[ColumnWidth]\". Error message is : "
            + e.getMessage());
      }
    } else {
      this.columnWidth = new HashMap<String, Integer>();
    }
  }

  // return true for binary format; false otherwise.
  public boolean getStorageFormatOfKey(int pos) throws IOException {
    // The spec is split on '#': no suffix, or the suffix "-", takes the table default, which is
    // binary only when defaultStorageLevel equals "binary" ignoring case. Any prefix of "string"
    // or "binary" picks that format, so "#s" gives false and "#b" true.
    String spec = columnMapping.get(pos).mappingSpec;
    String[] mapInfo = spec.split("#");
    boolean tblLevelDefault = "binary".equalsIgnoreCase(defaultStorageLevel);

    switch (mapInfo.length) {
    case 1:
      return tblLevelDefault;
    case 2:
      String storageType = mapInfo[1];
      if (storageType.equals("-")) {
        return tblLevelDefault;
      } else if ("string".startsWith(storageType)) {
        return false;
      } else if ("binary".startsWith(storageType)) {
        return true;
      }
    // A two-part spec with an unknown suffix falls through to here, as does any spec with three or
    // more parts, and both reach the IOException below.
    default:
    }

    throw new IOException("Malformed string: " + spec);
  }

  public Map<String, HBasePrimitiveColumn> flatPrimitiveColumns(LazySimpleSerDe.SerDeParameters params,
                                                                int rowkeyOffset) throws IOException {
    HashMap<String, HBasePrimitiveColumn> map = new HashMap<String, HBasePrimitiveColumn>();
    List<String> columnNames = params.getColumnNames();
    List<TypeInfo> columnTypes = params.getColumnTypes();

    // Column i of the mapping is paired with name and type i from params, so these lists must line
    // up. A column's format applies to all of its nested fields; top-level primitives get struct
    // key length 1 and are not marked as in a struct.
    for (int i = 0; i < columnMapping.size(); i++) {
      // Offsets restart at zero for each top-level column, so rowkey widths index only the leaves
      // of the rowkey column.
      structColumnOffset = 0;
      parseColumnType(columnNames.get(i), columnTypes.get(i), map, rowkeyOffset == i,
          getStorageFormatOfKey(i), columnMapping.get(i).qualifierName, columnMapping.get(i).familyName,
          false, 1);
    }

    if (LOG.isDebugEnabled()) {
      StringBuffer sb = new StringBuffer();
      sb.append("HBase Flat Column : ");
      for (HBasePrimitiveColumn row : map.values()) {
        sb.append(row.toString()).append(",");
      }

      LOG.debug(sb.toString());
    }

    return map;
  }

  private void parseNonPrimitiveColumnType(String prefix, ArrayList<String> columnNames,
                                           ArrayList<TypeInfo> columnTypes, Map<String, HBasePrimitiveColumn> map, boolean isRowkey,
                                           boolean storeAsBinary, String hbaseColumn, String hbaseColumnFamily) {
    // Each field name is appended to the prefix with a dot, and this struct's field count is
    // passed down as the struct key length; struct<a:int,b:string> named k yields k.a and k.b,
    // both with length 2.
    for (int i = 0; i < columnNames.size(); i++) {
      parseColumnType(prefix + "." + columnNames.get(i), columnTypes.get(i), map, isRowkey, storeAsBinary,
          hbaseColumn, hbaseColumnFamily,
          true, columnNames.size());
    }
  }

  private void parseColumnType(String prefix, TypeInfo typeInfo, Map<String, HBasePrimitiveColumn> map,
                               boolean isRowkey, boolean storeAsBinary, String hbaseColumn, String hbaseColumnFamily,
                               boolean isInStruct, int structFieldLength) {
    // List, map and union columns fall to the default branch and produce no entry.
    switch (typeInfo.getCategory()) {
    case STRUCT:
      StructTypeInfo info = (StructTypeInfo) typeInfo;
      parseNonPrimitiveColumnType(prefix, info.getAllStructFieldNames(), info.getAllStructFieldTypeInfos(),
          map, isRowkey, storeAsBinary, hbaseColumn, hbaseColumnFamily);
      break;
    case PRIMITIVE:
      PrimitiveTypeInfo typeInfoTrans = (PrimitiveTypeInfo) typeInfo;
      HBasePrimitiveColumn column = null;

      HBasePrimitiveColumn.Type type = HBasePrimitiveColumn.Type.valueOf(typeInfoTrans.getPrimitiveCategory());

      if (type != null) {
        // The leaf takes the current structColumnOffset before it is incremented below; for column
        // s of struct<a:int,b:struct<c:int,d:string>> the leaves s.a, s.b.c and s.b.d get offsets
        // 0, 1 and 2.
        column = new HBasePrimitiveColumn(prefix, type, storeAsBinary, isInStruct, isRowkey,
            structColumnOffset, hbaseColumn, hbaseColumnFamily);

        if (isHyperbaseStorage) {
          // Width comes from a positive varchar length, else from a character maximum length in
          // the type parameters, else from a length of -1; decimal types carrying such parameters
          // are rejected.
          if (typeInfoTrans instanceof VarcharTypeInfo &&
              ((VarcharTypeInfo) typeInfoTrans).getLength() > 0) {
            int width = HBasePrimitiveColumn.getHyperbaseTypeByteSize(type,
                ((VarcharTypeInfo) typeInfoTrans).getLength());
            column.setWidth(width);
            column.setTypeParams(((VarcharTypeInfo) typeInfoTrans).getLength());
          } else if ((typeInfoTrans.getTypeParams() != null && typeInfoTrans.getTypeParams().hasCharacterMaximumLength())) {
            if (typeInfoTrans instanceof DecimalTypeInfo) {
              throw new RuntimeException("Decimal is not supported by Hyperbase");
            }

            int width = HBasePrimitiveColumn.getHyperbaseTypeByteSize(type,
                typeInfoTrans.getTypeParams().getCharacterMaximumLength());
            column.setWidth(width);
            column.setTypeParams(typeInfoTrans.getTypeParams().getCharacterMaximumLength());
          } else {
            int width = HBasePrimitiveColumn.getHyperbaseTypeByteSize(type, -1);
            column.setWidth(width);
          }
        } else { // For normal HBase storage handler
          // Widths here come only from the configured lists; a rowkey leaf whose offset lies
          // beyond rowkeyWidth, or a name absent from columnWidth, keeps the width 0 set by the
          // constructor.
          if (column.isRowkey()) {
            if (column.getOffset() < rowkeyWidth.length) {
              column.setWidth(rowkeyWidth[column.getOffset()]);
            }
          } else {
            if (columnWidth.containsKey(column.getName())) {
              column.setWidth(columnWidth.get(column.getName()));
            }
          }
        }

        column.setStructKeyLength(structFieldLength);

        structColumnOffset++;
        // A later leaf with the same dotted path replaces the earlier entry.
        map.put(prefix, column);
      }

      break;
    default:
      break;
    }
  }
}
