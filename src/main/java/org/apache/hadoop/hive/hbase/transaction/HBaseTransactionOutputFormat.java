/*
 * Routes Hive's HBase writes into the session's current transaction instead of writing them to the
 * table directly. getRecordWriter takes the top transaction from TransactionManager without
 * popping it and collects every other transaction on the session's stack. It hands both to a
 * TransactionWriter. The writer refuses any row that one of those other transactions already
 * holds, then records puts and deletes in the current transaction, leaving the commit to
 * TransactionManager.
 */
package org.apache.hadoop.hive.hbase.transaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableOutputCommitter;
import org.apache.hadoop.hbase.mapreduce.TableOutputFormat;
import org.apache.hadoop.hbase.transaction.Transaction;
import org.apache.hadoop.hbase.transaction.TransactionDelete;
import org.apache.hadoop.hbase.transaction.TransactionPut;
import org.apache.hadoop.hbase.transaction.exception.LockConflictException;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.hbase.HBaseSerDe;
import org.apache.hadoop.hive.hbase.HBaseWritableWarpper;
import org.apache.hadoop.hive.hbase.HiveHBaseTableOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.util.Progressable;

/**
 * HBase transaction output format.
 * Writes mutations into the current session's hbase transaction.
 */
public class HBaseTransactionOutputFormat extends HiveHBaseTableOutputFormat {

    @Override
    public RecordWriter<ImmutableBytesWritable, HBaseWritableWarpper.MutationWarpper> getRecordWriter(
            FileSystem ignored, JobConf job, String name, Progressable progress) throws IOException {
        String hbaseTableName = job.get(HBaseSerDe.HBASE_TABLE_NAME);
        job.set(TableOutputFormat.OUTPUT_TABLE, hbaseTableName);
        String sessionId = job.get(HiveConf.ConfVars.HYPERBASE_TRANSACTION_SESSIONID.varname, "");
        boolean isNested = job.getBoolean(HiveConf.ConfVars.NGMR_NESTED_TRANSACTION.varname,
                HiveConf.ConfVars.NGMR_NESTED_TRANSACTION.defaultBoolVal);
        boolean readUncommitted = job.getBoolean(HiveConf.ConfVars.NGMR_TRANSACTION_READUNCOMMITTED.varname,
                HiveConf.ConfVars.NGMR_TRANSACTION_READUNCOMMITTED.defaultBoolVal);
        // pop is false, so the transaction remains on the stack, and getTransaction begins one
        // when the stack is empty; the assert expects it to be the top of that same stack.
        TransactionManager.HiveHBaseTransaction transaction = TransactionManager.getTransaction(sessionId, false,
                isNested, readUncommitted);
        Stack<TransactionManager.HiveHBaseTransaction> stack = TransactionManager
                .getOrAllocTransactionStack(sessionId);
        assert transaction == stack.peek();
        return new TransactionWriter(transferList(stack, transaction.getTransaction()), transaction.getTransaction(),
                Bytes.toBytes(hbaseTableName));
    }

    /**
     * Keeps every stacked transaction except the given one, compared by identity, in bottom-to-top
     * order; for a stack [A, B, C] with C current, the result is [A, B]. The list is a snapshot,
     * so transactions pushed after the writer is built are not checked.
     */
    private List<Transaction> transferList(Stack<TransactionManager.HiveHBaseTransaction> transactions,
            Transaction transaction) {
        List<Transaction> otherTransactions = new ArrayList<Transaction>(transactions.size());
        for (int i = 0; i < transactions.size(); i++) {
            if (transaction != transactions.get(i).getTransaction())
                otherTransactions.add(transactions.get(i).getTransaction());
        }
        return otherTransactions;
    }

    @Override
    public OutputCommitter getOutputCommitter(TaskAttemptContext context) throws IOException, InterruptedException {
        // Uses HBase's plain table committer; the transactional writes are committed through
        // TransactionManager's commitTransaction.
        return new TableOutputCommitter();
    }

    private static class TransactionWriter
            implements RecordWriter<ImmutableBytesWritable, HBaseWritableWarpper.MutationWarpper> {
        private final Transaction transaction;
        private final byte[] tableName;
        /**
         * The session's other transactions, whose rows this writer must not write.
         */
        private final List<Transaction> lastTransactions;

        public TransactionWriter(List<Transaction> lastTransactions, Transaction transaction, byte[] tableName) {
            this.transaction = transaction;
            this.tableName = tableName;
            this.lastTransactions = lastTransactions;
        }

        /**
         * The writer buffers nothing itself; mutations live in the transaction until
         * TransactionManager commits it.
         */
        @Override
        public void close(Reporter reporter) throws IOException {
        }

        @Override
        public void write(ImmutableBytesWritable key, HBaseWritableWarpper.MutationWarpper value) throws IOException {
            Mutation mutation = value.getMutation();
            // A row already held by any other transaction on the stack aborts the write with
            // LockConflictException before anything is recorded.
            for (Transaction lastTransaction : lastTransactions) {
                if (lastTransaction.containsRow(tableName, mutation.getRow()))
                    throw new LockConflictException("Conflict occurred when write to value " + mutation
                            + " for nested transaction.");
            }
            // Puts and deletes are wrapped in their transactional forms; any other Mutation type
            // passes through without being recorded.
            if (mutation instanceof Put) {
                transaction.put(tableName, new TransactionPut((Put) mutation));
            } else if (mutation instanceof Delete) {
                transaction.delete(tableName, new TransactionDelete((Delete) mutation));
            }
        }
    }
}
