/*
 * Reads an HBase table split through the session's current transaction, and only in local mode.
 * getRecordReader picks the table name, tunes the split's scan, and takes the top transaction of
 * the session's stack from TransactionManager without popping it. It then wraps a
 * TransactionMergeScanner in a record reader. The scan advances only in createValue, and next
 * merely confirms the row it was handed, so each row needs a createValue call followed by next.
 */
package org.apache.hadoop.hive.hbase.transaction;

import java.io.IOException;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableSplit;
import org.apache.hadoop.hbase.transaction.Transaction;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.hbase.HBaseSerDe;
import org.apache.hadoop.hive.hbase.HBaseSplit;
import org.apache.hadoop.hive.hbase.HBaseWritableWarpper;
import org.apache.hadoop.hive.hbase.HiveHBaseTableInputFormat;
import org.apache.hadoop.inceptor.hbase.InceptorHBaseInputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * Input format that scans an hbase table through the current session's
 * transaction.
 */
public class HBaseTransactionInputFormat extends HiveHBaseTableInputFormat {

    @Override
    public RecordReader<ImmutableBytesWritable, HBaseWritableWarpper.ResultWarpper> getRecordReader(InputSplit split,
            JobConf jobConf, final Reporter reporter) throws IOException {
        // Only support scan in local mode, where the session's transaction
        // is available.
        TableSplit tableSplit = null;
        if (isLocalMode(jobConf)) {
            // Range splits are rejected; any other split is cast to HBaseSplit, and its wrapped
            // TableSplit supplies the scan.
            if (split instanceof InceptorHBaseInputFormat.InceptorRangeSplit) {
                throw new IOException("Range splits are not read in a transaction");
            } else {
                HBaseSplit hbaseSplit = (HBaseSplit) split;
                tableSplit = hbaseSplit.getSplit();
            }

            String hbaseTableName = jobConf.get(HBaseSerDe.HBASE_TABLE_NAME);

            // When the partition-as-table flag is on (true by default here) and this format has a
            // partition table name, that name replaces the configured table name for the
            // transactional scan.
            if (jobConf.getBoolean(HiveConf.ConfVars.HIVE_PART_AS_HYPERBASE_TABLE.toString(), true)
                    && hivePartTableName != null) {
                hbaseTableName = hivePartTableName;
            }

            Scan scan = tableSplit.getScan();
            // Scanner caching comes from hbase.scan.cache.local, parsed as an int, so non-numeric
            // text throws NumberFormatException; without the key it is 100 rows per fetch.
            String scanCache = jobConf.get("hbase.scan.cache.local");
            if (scanCache != null) {
                scan.setCaching(Integer.valueOf(scanCache));
            } else {
                scan.setCaching(100);
            }

            String scanCacheBlocks = jobConf.get("hbase.scan.cacheblock");
            // Block caching is changed only when the key is present; Boolean.valueOf yields true
            // only for "true" in any letter case, so any other text turns it off.
            if (scanCacheBlocks != null) {
                scan.setCacheBlocks(Boolean.valueOf(scanCacheBlocks));
            }
            AddHyperbaseAttr(scan, jobConf);
            setScan(tableSplit.getScan());
            String sessionId = jobConf.get(HiveConf.ConfVars.HYPERBASE_TRANSACTION_SESSIONID.varname, "");
            boolean isNested = jobConf.getBoolean(HiveConf.ConfVars.NGMR_NESTED_TRANSACTION.varname,
                    HiveConf.ConfVars.NGMR_NESTED_TRANSACTION.defaultBoolVal);
            boolean readUncommitted = jobConf.getBoolean(HiveConf.ConfVars.NGMR_TRANSACTION_READUNCOMMITTED.varname,
                    HiveConf.ConfVars.NGMR_TRANSACTION_READUNCOMMITTED.defaultBoolVal);
            // pop is false, so the transaction stays on the session's stack for later writes and
            // the commit; an empty stack gets one begun first.
            Transaction transaction = TransactionManager.getTransaction(sessionId, false, isNested, readUncommitted)
                    .getTransaction();
            assert transaction != null;
            boolean readCommitted = jobConf.getBoolean(HiveConf.ConfVars.NGMR_TRANSACTION_READCOMMITTED.varname,
                    HiveConf.ConfVars.NGMR_TRANSACTION_READCOMMITTED.defaultBoolVal);
            final ResultScanner scanner = new TransactionMergeScanner(Bytes.toBytes(hbaseTableName),
                    transaction, tableSplit.getScan(), readCommitted);
            currentRecordReader = new RecordReader<ImmutableBytesWritable, HBaseWritableWarpper.ResultWarpper>() {
                // hasCurrent marks a fetched row that next has not yet consumed; exception keeps a
                // scanner failure from createValue until next can throw it.
                boolean hasException = false;
                IOException exception = null;
                boolean hasCurrent = false;
                Result currentResult = null;

                public void close() throws IOException {
                    scanner.close();
                }

                public ImmutableBytesWritable createKey() {
                    return new ImmutableBytesWritable();
                }

                // While a row is pending, the same result is wrapped again; otherwise the scanner
                // advances. Null is returned at the end of the scan, and also on an IOException,
                // which is recorded because createValue cannot throw.
                public HBaseWritableWarpper.ResultWarpper createValue() {
                    try {
                        if (hasCurrent) {
                            return new HBaseWritableWarpper.ResultWarpper(currentResult);
                        } else {
                            currentResult = scanner.next();
                            if (currentResult == null) {
                                return null;
                            }
                            hasCurrent = true;
                            return new HBaseWritableWarpper.ResultWarpper(currentResult);
                        }
                    } catch (IOException e) {
                        hasException = true;
                        exception = e;
                        return null;
                    }
                }

                public long getPos() throws IOException {
                    return 0;
                }

                public float getProgress() throws IOException {
                    return 0;
                }

                // A null value means the scan ended or failed: a recorded failure is rethrown,
                // otherwise false ends the input. A non-null value clears hasCurrent so the next
                // createValue advances, and the key becomes the value's row.
                public boolean next(ImmutableBytesWritable rowKey, HBaseWritableWarpper.ResultWarpper value)
                        throws IOException {
                    if (hasException)
                        throw exception;
                    if (value != null) {
                        hasCurrent = false;
                        rowKey.set(value.getResult().getRow());
                        return true;
                    }
                    return false;
                }
            };
        } else {
            throw new IOException("Only support hbase transaction in local mode.");
        }
        return currentRecordReader;
    }
}
