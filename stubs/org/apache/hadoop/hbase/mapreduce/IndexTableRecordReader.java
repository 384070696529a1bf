// Stand-in for the host store's IndexTableRecordReader. The host reads the rows of a scan through
// the secondary index its index column names; the stand-in store keeps no index and reads the same
// rows from the table.
package org.apache.hadoop.hbase.mapreduce;

public class IndexTableRecordReader extends TableRecordReader {
}
