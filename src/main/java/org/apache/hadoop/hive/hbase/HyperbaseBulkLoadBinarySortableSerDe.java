/*
 * Deprecated bulk-load SerDe that turns each row into nothing but its HBase row key, produced by
 * an inner HBase SerDe, and cannot deserialize; initialize must run before serialize.
 */
package org.apache.hadoop.hive.hbase;

import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.SerDeUtils;
import org.apache.hadoop.hive.serde2.binarysortable.BinarySortableSerDe;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Writable;

@Deprecated
public class HyperbaseBulkLoadBinarySortableSerDe extends BinarySortableSerDe {

  public static final String BULKLOAD_SERIALIZATION_LIB = "bulkload.serialization.lib";

  private byte[] structDeli = HConstants.EMPTY_BYTE_ARRAY;
  private HBaseSerDe hbaseSerDe = null;

  private boolean initialized = false;

  @Override
  public void initialize(Configuration conf, Properties tbl) throws SerDeException {
    // Only the first initialize takes effect; later calls keep the first conf and table
    // properties.
    if (!initialized) {
      super.initialize(conf, tbl);
      String lib = tbl.getProperty(BULKLOAD_SERIALIZATION_LIB,
          "org.apache.hadoop.hive.hbase.HBaseSerDe");
      // The class named by the property, HBaseSerDe by default, must be HBaseSerDe or a subclass,
      // or the cast fails.
      hbaseSerDe = (HBaseSerDe) SerDeUtils.lookupDeserializer(lib);
      hbaseSerDe.initialize(conf, tbl);
      initialized = true;
    }
  }

  @Override
  public Writable serialize(Object obj, ObjectInspector objInspector)
      throws SerDeException {
    // Writes the row-key bytes only; column values are not written.
    return new BytesWritable(hbaseSerDe.serializeRowKey(obj, objInspector));
  }

  @Override
  public Object deserialize(Writable blob) throws SerDeException {
    throw new SerDeException(
        "HyperbaseBulkLoadBinarySortableSerDe don't support deserialize!");
  }
}
