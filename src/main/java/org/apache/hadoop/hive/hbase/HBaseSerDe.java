/*
 * Turns Hive rows, seen through a struct inspector, into PUT mutations, and turns HBase Results
 * back into row lists with one entry per mapped column in mapping order. parseColumnsMapping is
 * static, so the storage handler and the input format read the same mapping. initialize then fills
 * each mapping's type and storage format, finds the key column and fixes the key delimiter.
 * serialize and deserialize read that state, so initialize must run first. Both go through
 * serializeField and deserializeField, which recurse into struct fields and, on tables of the
 * store's own type, use DataType encodings before text or binary.
 */
package org.apache.hadoop.hive.hbase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.datatype.DataMayCorruptException;
import org.apache.hadoop.hbase.datatype.DataType;
import org.apache.hadoop.hbase.protobuf.generated.ClientProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.hbase.hyperbase.schema.HBaseColumnsParser;
import org.apache.hadoop.hive.hbase.hyperbase.schema.HBasePrimitiveColumn;
import org.apache.hadoop.hive.serde2.AbstractSerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.SerDeStats;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.hadoop.hive.serde2.objectinspector.MapObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorConverters;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.MapTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.StructTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.Writable;

/**
 * Serializes rows of a Hive table mapped to HBase into Puts and reads them back from Results.
 * Each column maps, through hbase.columns.mapping, to the row key (:key), one cell
 * (family:qualifier) or a whole family as a map (family:); a #b or #s suffix stores it binary or
 * as text, else the table's hbase.table.default.storage.type decides. A struct row key joins its
 * fields with the HYPERBASE_ROWKEY_DELIM setting.
 */
public class HBaseSerDe extends AbstractSerDe {
  public static final String HBASE_COLUMNS_MAPPING = "hbase.columns.mapping";
  public static final String HBASE_TABLE_NAME = "hbase.table.name";
  public static final String HBASE_TABLE_DEFAULT_STORAGE_TYPE = "hbase.table.default.storage.type";
  /** Comma list of the byte widths of the row key's parts, in order. */
  public static final String HBASE_ROWKEY_WIDTH = "hbase.rowkey.width";
  /** Comma list of column:width pairs giving the byte widths of columns. */
  public static final String HBASE_COLUMNS_WIDTH = "hbase.columns.width";
  /** True for a table of the store's own type, whose values take the store's encodings. */
  public static final String HBASE_TABLE_HYPERBASE = "hbase.table.hyperbase";
  /**
   * The mapping entry of the row key; such an entry has no family or qualifier bytes.
   */
  public static final String HBASE_KEY_COL = ":key";

  /**
   * One mapped column, filled in two passes. parseColumnsMapping sets the names, their bytes,
   * hbaseRowKey and the trimmed spec; initialize sets columnType and binaryStorage. A null
   * qualifierName marks either the row key or a column holding a whole family as a map, so the
   * code tests hbaseRowKey before qualifierName.
   */
  public static class ColumnMapping {
    public TypeInfo columnType;
    public String familyName;
    public String qualifierName;
    public byte[] familyNameBytes;
    public byte[] qualifierNameBytes;
    public boolean hbaseRowKey;
    public String mappingSpec;
    public boolean binaryStorage;
  }

  /**
   * One entry per table column, in the order of the columns property.
   */
  private List<ColumnMapping> columnsMapping;
  /**
   * Position of the :key entry; it stays 0 until initialize finds it.
   */
  private int keyIndex;
  /**
   * Bytes placed between the struct fields of a key. It is empty on tables of the store's own
   * type, where each part's end comes from DataType.skip instead.
   */
  private byte[] keyDelimiter;
  /** A table of the store's own type: values in DataType's encodings, key parts joined with nothing. */
  private boolean hyperbase;
  /**
   * Standard struct inspector over the column names and the Java inspectors of their types, so a
   * row may be a List of plain Java values.
   */
  private ObjectInspector inspector;

  /**
   * Parses ":key,cf:a,cf:b#b,cf2:" into one mapping a column; exactly one :key is required.
   */
  public static List<ColumnMapping> parseColumnsMapping(String columnsMappingSpec) throws SerDeException {
    // Trace of ":key,cf:a,cf:b#b,cf2:": the key entry; family cf with qualifier a; family cf with
    // qualifier b, with the #b suffix kept only in mappingSpec for HBaseColumnsParser; family cf2
    // with a null qualifier, which is a whole-family column. A null spec fails at once.
    if (columnsMappingSpec == null) {
      throw new SerDeException("Error: " + HBASE_COLUMNS_MAPPING + " missing for this HBase table.");
    }
    List<ColumnMapping> mappings = new ArrayList<ColumnMapping>();
    int keys = 0;
    for (String spec : columnsMappingSpec.split(",")) {
      ColumnMapping mapping = new ColumnMapping();
      mapping.mappingSpec = spec.trim();
      // The storage suffix is cut before the name is examined, so ":key#b" still counts as the
      // key.
      String column = mapping.mappingSpec.split("#")[0];
      if (column.equals(HBASE_KEY_COL)) {
        mapping.hbaseRowKey = true;
        mapping.familyName = HBASE_KEY_COL;
        keys++;
      } else {
        int colon = column.indexOf(':');
        // A colon index of -1 rejects a spec with no colon, such as "cfa"; an index of 0 rejects
        // an empty family, such as ":a".
        if (colon <= 0) {
          throw new SerDeException("Error: the HBase columns mapping contains a badly formed column family, "
              + "column qualifier specification: " + spec);
        }
        mapping.familyName = column.substring(0, colon);
        mapping.familyNameBytes = Bytes.toBytes(mapping.familyName);
        // A colon at the end, as in "cf2:", leaves the qualifier and its bytes null.
        if (colon < column.length() - 1) {
          mapping.qualifierName = column.substring(colon + 1);
          mapping.qualifierNameBytes = Bytes.toBytes(mapping.qualifierName);
        }
      }
      mappings.add(mapping);
    }
    // Zero entries and two or more both fail, so later code can count on exactly one key column.
    if (keys != 1) {
      throw new SerDeException("Error: the HBase columns mapping must name " + HBASE_KEY_COL + " once: "
          + columnsMappingSpec);
    }
    return mappings;
  }

  @Override
  public void initialize(Configuration conf, Properties tbl) throws SerDeException {
    // initSerdeParams reads the columns and columns.types properties; the i-th type goes to the
    // i-th mapping below.
    LazySimpleSerDe.SerDeParameters params = LazySimpleSerDe.initSerdeParams(conf, tbl, getClass().getName());
    columnsMapping = parseColumnsMapping(tbl.getProperty(HBASE_COLUMNS_MAPPING));
    // Three mapped columns need three names, e.g. key,q1,q2 against :key,f:q1,f:q2.
    if (columnsMapping.size() != params.getColumnNames().size()) {
      throw new SerDeException(getClass().getName() + ": columns has " + params.getColumnNames().size()
          + " elements while " + HBASE_COLUMNS_MAPPING + " has " + columnsMapping.size() + " elements");
    }
    List<ObjectInspector> inspectors = new ArrayList<ObjectInspector>();
    for (int i = 0; i < columnsMapping.size(); i++) {
      ColumnMapping mapping = columnsMapping.get(i);
      mapping.columnType = params.getColumnTypes().get(i);
      if (mapping.hbaseRowKey) {
        keyIndex = i;
      }
      inspectors.add(TypeInfoUtils.getStandardJavaObjectInspectorFromTypeInfo(mapping.columnType));
    }
    // The parser decides each column's storage from its #b or #s suffix, falling back to the
    // table's default type, which is string when unset.
    HBaseColumnsParser parser = new HBaseColumnsParser(columnsMapping,
        tbl.getProperty(HBASE_TABLE_DEFAULT_STORAGE_TYPE, "string"), false, null);
    try {
      for (int i = 0; i < columnsMapping.size(); i++) {
        columnsMapping.get(i).binaryStorage = parser.getStorageFormatOfKey(i);
      }
    } catch (IOException e) {
      throw new SerDeException(e);
    }
    // An unset property parses as false, which gives the delimiter-joined key form.
    hyperbase = Boolean.parseBoolean(tbl.getProperty(HBASE_TABLE_HYPERBASE));
    // The conf's HYPERBASE_ROWKEY_DELIM, else that setting's default value.
    String delimiter = conf.get(HiveConf.ConfVars.HYPERBASE_ROWKEY_DELIM.varname);
    keyDelimiter = hyperbase ? new byte[0]
        : Bytes.toBytes(delimiter != null ? delimiter : HiveConf.ConfVars.HYPERBASE_ROWKEY_DELIM.defaultVal);
    inspector = ObjectInspectorFactory.getStandardStructObjectInspector(params.getColumnNames(), inspectors);
  }

  @Override
  public Class<? extends Writable> getSerializedClass() {
    return HBaseWritableWarpper.MutationWarpper.class;
  }

  @Override
  public ObjectInspector getObjectInspector() {
    return inspector;
  }

  @Override
  public SerDeStats getSerDeStats() {
    return null;
  }

  /** The bytes of the row's key field. */
  public byte[] serializeRowKey(Object obj, ObjectInspector objInspector) throws SerDeException {
    // Reads the key through the field at keyIndex with isRowkey true, so a string key takes
    // DataType.KEY_STRING on a table of the store's own type. A null key fails, since a Put needs
    // a row.
    StructObjectInspector soi = (StructObjectInspector) objInspector;
    StructField field = soi.getAllStructFieldRefs().get(keyIndex);
    byte[] key = serializeField(soi.getStructFieldData(obj, field), field.getFieldObjectInspector(),
        columnsMapping.get(keyIndex).binaryStorage, true);
    if (key == null) {
      throw new SerDeException("HBase row key cannot be NULL");
    }
    return key;
  }

  /** The store's own encoding of a value of the type, on a table of its type; null where it has none. */
  private DataType getDataType(TypeInfo type, boolean isRowkey) {
    // Only primitive types of a table of the store's own type get an encoding, looked up through
    // HiveHBaseTableInputFormat.getDataType, so reads and writes share one table of encodings.
    // Structs return null, so their fields are encoded one by one.
    return hyperbase && type instanceof PrimitiveTypeInfo ? HiveHBaseTableInputFormat.getDataType(
        HBasePrimitiveColumn.Type.valueOf(((PrimitiveTypeInfo) type).getPrimitiveCategory()), isRowkey) : null;
  }

  /**
   * A primitive as text, binary or in the store's own encoding, a struct as its fields joined by
   * the key delimiter.
   */
  private byte[] serializeField(Object data, ObjectInspector oi, boolean binary, boolean isRowkey)
      throws SerDeException {
    // A null value yields null. serialize then writes no cell, and a struct writes an empty part.
    if (data == null) {
      return null;
    }
    try {
      // Struct fields are serialized with the same storage and key flags and joined with
      // keyDelimiter. A null field still gets its delimiter, so with a delimiter of "_" the fields
      // "a", null and "c" give "a__c". On a table of the store's own type the parts simply follow
      // one another.
      if (oi.getCategory() == ObjectInspector.Category.STRUCT) {
        StructObjectInspector soi = (StructObjectInspector) oi;
        List<? extends StructField> fields = soi.getAllStructFieldRefs();
        byte[] bytes = new byte[0];
        for (int i = 0; i < fields.size(); i++) {
          byte[] part = serializeField(soi.getStructFieldData(data, fields.get(i)),
              fields.get(i).getFieldObjectInspector(), binary, isRowkey);
          bytes = Bytes.add(bytes, i == 0 ? new byte[0] : keyDelimiter, part == null ? new byte[0] : part);
        }
        return bytes;
      }
      PrimitiveObjectInspector poi = (PrimitiveObjectInspector) oi;
      Object value = poi.getPrimitiveJavaObject(data);
      // A binary column's bytes go out as they are, whatever the storage flag.
      if (value instanceof byte[]) {
        return (byte[]) value;
      }
      DataType dataType = getDataType(TypeInfoUtils.getTypeInfoFromObjectInspector(poi), isRowkey);
      // The store's own encoding takes precedence over the binary flag.
      if (dataType != null) {
        return dataType.encode(value);
      }
      // Otherwise, binary storage writes the writable's binary form and text storage writes
      // toString's UTF-8 bytes, e.g. the int 42 as the two bytes of "42".
      return binary ? HBaseUtils.binaryWritableToBytes(poi.getPrimitiveWritableObject(data), poi)
          : Bytes.toBytes(value.toString());
    } catch (IOException e) {
      throw new SerDeException(e);
    }
  }

  @Override
  public Writable serialize(Object obj, ObjectInspector objInspector) throws SerDeException {
    StructObjectInspector soi = (StructObjectInspector) objInspector;
    List<? extends StructField> fields = soi.getAllStructFieldRefs();
    // The row comes from serializeRowKey, so a null key fails before any cell is added.
    Put put = new Put(serializeRowKey(obj, objInspector));
    for (int i = 0; i < columnsMapping.size(); i++) {
      ColumnMapping mapping = columnsMapping.get(i);
      Object data = soi.getStructFieldData(obj, fields.get(i));
      ObjectInspector oi = fields.get(i).getFieldObjectInspector();
      // The key column is already the Put's row. A null value writes no cell, which deserialize
      // reads back as null.
      if (mapping.hbaseRowKey || data == null) {
        continue;
      }
      if (mapping.qualifierName == null) {
        // A whole-family column is a map. Each entry becomes one cell of the family, with the
        // serialized map key as qualifier and the serialized value as value; entries with a null
        // value are left out.
        MapObjectInspector moi = (MapObjectInspector) oi;
        for (Map.Entry<?, ?> e : moi.getMap(data).entrySet()) {
          byte[] value = serializeField(e.getValue(), moi.getMapValueObjectInspector(), mapping.binaryStorage, false);
          if (value != null) {
            put.add(mapping.familyNameBytes,
                serializeField(e.getKey(), moi.getMapKeyObjectInspector(), mapping.binaryStorage, false), value);
          }
        }
      } else {
        // A single cell under the mapping's family and qualifier.
        put.add(mapping.familyNameBytes, mapping.qualifierNameBytes,
            serializeField(data, oi, mapping.binaryStorage, false));
      }
    }
    return new HBaseWritableWarpper.MutationWarpper(ClientProtos.MutationProto.MutationType.PUT, put);
  }

  /**
   * A value of the type, as its inspector takes it, from its text, binary or the store's own
   * bytes; a struct from its delimited fields, or from its encoded parts on a table of the store's
   * own type.
   */
  private Object deserializeField(byte[] bytes, TypeInfo type, boolean binary, boolean isRowkey) {
    // Null bytes, such as a missing cell, give a null value.
    if (bytes == null) {
      return null;
    }
    // A struct is split back into fields. Each field but the last ends where DataType.skip says on
    // a table of the store's own type, or else at the next delimiter; the last field takes the
    // rest. Trace with delimiter "_", bytes "a__c" and three string fields: field 0 ends at 1 and
    // is "a"; field 1 starts and ends at 2, an empty string; field 2 is "c".
    if (type instanceof StructTypeInfo) {
      List<TypeInfo> fieldTypes = ((StructTypeInfo) type).getAllStructFieldTypeInfos();
      List<Object> fields = new ArrayList<Object>();
      int start = 0;
      for (int i = 0; i < fieldTypes.size(); i++) {
        DataType dataType = getDataType(fieldTypes.get(i), isRowkey);
        int end;
        try {
          end = i == fieldTypes.size() - 1 ? bytes.length
              : dataType != null ? start + dataType.skip(bytes, start, -1) : indexOf(bytes, keyDelimiter, start);
        } catch (DataMayCorruptException e) {
          end = -1;
        }
        fields.add(end < 0 ? null
            : deserializeField(Bytes.copy(bytes, start, end - start), fieldTypes.get(i), binary, isRowkey));
        // After a failed field, start jumps to the end. On the delimiter path every later field
        // but the last then comes out null too, and the last reads zero bytes.
        start = end < 0 ? bytes.length : end + keyDelimiter.length;
      }
      return fields;
    }
    try {
      DataType dataType = getDataType(type, isRowkey);
      // A decoded value that is not a string is returned as it is. A decoded string, or the raw
      // bytes as UTF-8 text when there is no encoding, goes on to be parsed as the declared type.
      Object decoded = dataType == null ? null : dataType.decode(bytes, 0);
      if (decoded != null && !(decoded instanceof String)) {
        return decoded;
      }
      String text = decoded != null ? (String) decoded : Bytes.toString(bytes);
      // Binary storage reads the number from its big-endian bytes through Bytes; text storage
      // parses the text. A wrong length or bad text throws, and the catch below turns it into
      // null, e.g. "" in an int column.
      switch (((PrimitiveTypeInfo) type).getPrimitiveCategory()) {
      case INT:
        return binary ? Bytes.toInt(bytes) : Integer.valueOf(text);
      case LONG:
        return binary ? Bytes.toLong(bytes) : Long.valueOf(text);
      case SHORT:
        return binary ? Bytes.toShort(bytes) : Short.valueOf(text);
      case BYTE:
        return binary ? (byte) Bytes.toShort(bytes) : Byte.valueOf(text);
      case FLOAT:
        return binary ? Bytes.toFloat(bytes) : Float.valueOf(text);
      case DOUBLE:
        return binary ? Bytes.toDouble(bytes) : Double.valueOf(text);
      case BOOLEAN:
        return binary ? Bytes.toBoolean(bytes) : Boolean.valueOf(text);
      case BINARY:
        return bytes;
      // STRING and every category not listed go through a converter from the Java string to the
      // type's writable, then back to its Java object.
      default:
        PrimitiveObjectInspector poi =
            (PrimitiveObjectInspector) TypeInfoUtils.getStandardWritableObjectInspectorFromTypeInfo(type);
        return poi.getPrimitiveJavaObject(ObjectInspectorConverters.getConverter(
            PrimitiveObjectInspectorFactory.javaStringObjectInspector, poi).convert(text));
      }
    } catch (RuntimeException e) {
      // A value that does not read as the column's type is NULL, as in Hive's text tables.
      return null;
    }
  }

  private static int indexOf(byte[] bytes, byte[] delimiter, int from) {
    // Returns the first match of the delimiter at or after from, or -1. An empty delimiter matches
    // at from itself while from is within the array.
    for (int i = from; i <= bytes.length - delimiter.length; i++) {
      if (Bytes.equals(delimiter, 0, delimiter.length, bytes, i, delimiter.length)) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public Object deserialize(Writable blob) throws SerDeException {
    // The blob must be the ResultWarpper the input format's reader hands out; the cast fails on
    // anything else.
    Result result = ((HBaseWritableWarpper.ResultWarpper) blob).getResult();
    List<Object> row = new ArrayList<Object>(columnsMapping.size());
    // Values go in mapping order, which is the order of the inspector's fields.
    for (ColumnMapping mapping : columnsMapping) {
      if (mapping.hbaseRowKey) {
        row.add(deserializeField(result.getRow(), mapping.columnType, mapping.binaryStorage, true));
      } else if (mapping.qualifierName == null) {
        MapTypeInfo mapType = (MapTypeInfo) mapping.columnType;
        Map<Object, Object> map = new HashMap<Object, Object>();
        // Every cell of the family goes into the map. When two qualifiers decode to the same key,
        // the later cell's value is kept.
        for (Cell cell : result.rawCells()) {
          if (CellUtil.matchingFamily(cell, mapping.familyNameBytes)) {
            map.put(deserializeField(CellUtil.cloneQualifier(cell), mapType.getMapKeyTypeInfo(), mapping.binaryStorage, false),
                deserializeField(CellUtil.cloneValue(cell), mapType.getMapValueTypeInfo(), mapping.binaryStorage, false));
          }
        }
        row.add(map);
      } else {
        // getValue gives null for a cell the row lacks, so the column reads as null.
        row.add(deserializeField(result.getValue(mapping.familyNameBytes, mapping.qualifierNameBytes),
            mapping.columnType, mapping.binaryStorage, false));
      }
    }
    return row;
  }
}
