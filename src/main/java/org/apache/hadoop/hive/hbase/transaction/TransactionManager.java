/*
 * Keeps a stack of HBase transactions for each Hive session ID in a static map and drives them
 * through begin, commit, rollback and clean. Every transaction comes from one shared HBase
 * transaction manager, created on the first begin. Begin pushes onto the session's stack, commit
 * pops and commits the top, and rollback pops the top without committing it. A nested begin stacks
 * a new transaction on top, while a non-nested one first commits and drops everything already
 * stacked. Auto transactions are replaced by a fresh one after commit or rollback, and the public
 * static methods synchronize on the class.
 */
package org.apache.hadoop.hive.hbase.transaction;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.transaction.Transaction;
import org.apache.hadoop.hive.ql.lockmgr.DummyTxnManager;
import org.apache.hadoop.hive.ql.lockmgr.TxnContext;
import org.apache.hadoop.hive.ql.processors.CommandProcessorResponse;
import org.apache.hadoop.util.StringUtils;
import org.apache.zookeeper.KeeperException;

/**
 * A simple wrapper of hbase transaction to be used by hbase transaction storage handler.
 *
 * It manages query's transactions, i.e.: when query begin, create a
 * transaction and when query end, commit/rollback/clean the transaction.
 *
 */
public class TransactionManager extends DummyTxnManager {

    /**
     * Shared HBase transaction manager, created by init on the first begin and reused by every
     * session afterwards.
     */
    private static org.apache.hadoop.hbase.transaction.TransactionManager manager = null;
    public static final Log LOG = LogFactory.getLog(TransactionManager.class);

    /**
     * Guards transactionMap in get, put and remove, on top of the class monitor that the
     * synchronized methods hold.
     */
    private static ReentrantLock lock = new ReentrantLock();

    /**
     * Session ID to that session's stack; the top of a stack is the transaction that reads and
     * writes use.
     */
    private static final Map<String, Stack<HiveHBaseTransaction>> transactionMap = new HashMap<String, Stack<HiveHBaseTransaction>>();

    static class HiveHBaseTransaction {

        private Transaction transaction = null;
        /**
         * An auto transaction is followed by a fresh auto one after commit or rollback, and a
         * clean auto top can be reused by a nested non-auto begin.
         */
        private boolean isAuto = false;
        private boolean isNested = false;
        /**
         * Set when the transaction was begun implicitly by getTransaction;
         * such a transaction is committed and replaced if still clean when a
         * new transaction begins.
         */
        private boolean autoStart = false;

        HiveHBaseTransaction(Transaction transaction, boolean isAuto) {
            this(transaction, isAuto, false);
        }

        HiveHBaseTransaction(Transaction transaction, boolean isAuto, boolean isNested) {
            this(transaction, isAuto, isNested, false);
        }

        HiveHBaseTransaction(Transaction transaction, boolean isAuto, boolean isNested, boolean autoStart) {
            this.transaction = transaction;
            this.isAuto = isAuto;
            this.isNested = isNested;
            this.autoStart = autoStart;
        }

        public Transaction getTransaction() {
            return transaction;
        }

        public boolean isAuto() {
            return isAuto;
        }

        public boolean isNested() {
            return isNested;
        }

        public boolean isAutoStart() {
            return autoStart;
        }

        /**
         * A null transaction counts as clean.
         */
        public boolean isDirty() {
            return transaction != null && transaction.isDirty();
        }
    }

    private static Stack<HiveHBaseTransaction> get(String sessionId) {
        lock.lock();
        try {
            return transactionMap.get(sessionId);
        } finally {
            lock.unlock();
        }
    }

    private static Stack<HiveHBaseTransaction> put(String sessionId, Stack<HiveHBaseTransaction> queue) {
        lock.lock();
        try {
            return transactionMap.put(sessionId, queue);
        } finally {
            lock.unlock();
        }
    }

    private static Stack<HiveHBaseTransaction> remove(String sessionId) {
        lock.lock();
        try {
            return transactionMap.remove(sessionId);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The first call for a session creates and registers an empty stack; the returned stack is the
     * live map entry, which callers push and pop directly.
     */
    public static synchronized Stack<HiveHBaseTransaction> getOrAllocTransactionStack(String sessionId) {
        Stack<HiveHBaseTransaction> transactions = get(sessionId);
        if (transactions == null) {
            LOG.debug("create transaction queue for session " + sessionId);
            transactions = new Stack<HiveHBaseTransaction>();
            put(sessionId, transactions);
            transactions = transactionMap.get(sessionId);
            assert null != transactions;
        }
        return transactions;
    }

    /**
     * The TxnContext overloads unpack the context and delegate to the static methods keyed by
     * session ID.
     */
    public CommandProcessorResponse beginTransaction(TxnContext context) {
        return beginTransaction(context.getSessionID(), context.isAutonomousTxn(), context.isNested(),
                context.isReadUncommitted());
    }

    public CommandProcessorResponse rollbackTransaction(TxnContext context) {
        return rollbackTransaction(context.getSessionID(), context.isNested(), context.isReadUncommitted());
    }

    public CommandProcessorResponse cleanTransaction(TxnContext context) {
        cleanTransaction(context.getSessionID());
        return new CommandProcessorResponse(0);
    }

    public boolean isDirty(TxnContext context) {
        return isDirty(context.getSessionID());
    }

    public CommandProcessorResponse commitTransaction(TxnContext context) {
        return commitTransaction(context.getSessionID(), context.isNested(), context.isReadUncommitted());
    }

    public Object getTransaction(TxnContext context) throws IOException {
        return getTransaction(context.getSessionID(), context.isPop(), context.isNested(), context.isReadUncommitted());
    }

    /**
     * A non-nested request that finds a nested transaction on top first commits and empties the
     * whole stack. An empty stack gets a transaction begun with isAuto false and autoStart true,
     * so work without an explicit begin still has one. If that begin fails, the stack stays empty
     * and an IOException is thrown; a commit failure while clearing also propagates as an
     * IOException.
     */
    public static synchronized HiveHBaseTransaction getTransaction(String sessionId, boolean pop, boolean isNested,
            boolean readUncommitted) throws IOException {
        LOG.debug("Go into get Transaction");
        Stack<HiveHBaseTransaction> transactions = getOrAllocTransactionStack(sessionId);
        LOG.debug("Get transaction with sessionID " + sessionId + " isNested " + isNested + " readUncommitted "
                + readUncommitted + " transaction count in stack " + transactions.size());
        if (!isNested && !transactions.isEmpty() && transactions.peek().isNested) {
            LOG.info("Clear transaction in get transaction because stack is not empty when use unnested transaction. "
                    + "SessionId is " + sessionId + ".");
            clearAllTransactions(transactions);
        }
        if (transactions.isEmpty()) {
            LOG.debug("transaction queue for session " + sessionId + " is empty, begin transaction");
            beginTransaction(sessionId, false, isNested, readUncommitted, true);
            if (transactions.isEmpty())
                throw new IOException("alloc new transaction for session " + sessionId + " fail!");
        }
        return pop ? transactions.pop() : transactions.peek();
    }

    /**
     * Pops the top transaction and commits it, beginning one first if the stack is empty. Failures
     * return code 11 with the stack trace in the message, and success returns code 0. The finally
     * block runs on every path, so a popped auto transaction is replaced by a new auto one even
     * when its commit failed.
     */
    public static synchronized CommandProcessorResponse commitTransaction(String sessionId, boolean isNested,
            boolean readUncommitted) {
        HiveHBaseTransaction transaction = null;
        try {
            try {
                transaction = getTransaction(sessionId, true, isNested, readUncommitted);
            } catch (IOException e) {
                String errorMsg = "Get transaction failed with IOException: " + e.getMessage() + "\n"
                        + StringUtils.stringifyException(e);
                return new CommandProcessorResponse(11, errorMsg, "");
            }
            try {
                transaction.getTransaction().commit();
            } catch (IOException e) {
                String errorMsg = "Commit transaction failed with IOException: " + e.getMessage() + "\n"
                        + StringUtils.stringifyException(e);
                return new CommandProcessorResponse(11, errorMsg, "");
            }
            return new CommandProcessorResponse(0);
        } finally {
            if (transaction != null && transaction.isAuto) {
                beginTransaction(sessionId, true, isNested, readUncommitted);
            }
        }
    }

    public static synchronized CommandProcessorResponse beginTransaction(String sessionId, boolean isAuto,
            boolean isNested, boolean readUncommitted) {
        return beginTransaction(sessionId, isAuto, isNested, readUncommitted, false);
    }

    /**
     * autoStart is true only when getTransaction begins a transaction implicitly.
     */
    private static synchronized CommandProcessorResponse beginTransaction(String sessionId, boolean isAuto,
            boolean isNested, boolean readUncommitted, boolean autoStart) {
        Stack<HiveHBaseTransaction> transactions = getOrAllocTransactionStack(sessionId);
        // The shared manager is created on the first begin; an init failure returns code 11 and
        // leaves manager null, so a later begin tries again.
        if (manager == null) {
            try {
                init();
            } catch (IOException e) {
                String errorMsg = "Init transaction manager failed with IOException: " + e.getMessage() + "\n"
                        + StringUtils.stringifyException(e);
                return new CommandProcessorResponse(11, errorMsg, "");
            } catch (KeeperException e) {
                String errorMsg = "Init transaction manager failed with KeeperException: " + e.getMessage() + "\n"
                        + StringUtils.stringifyException(e);
                return new CommandProcessorResponse(11, errorMsg, "");
            }
        }
        LOG.debug("Begin transaction with sessionID " + sessionId + " isAuto " + isAuto + " isNested " + isNested
                + " readUncommitted " + readUncommitted + " transaction count in stack " + transactions.size());
        try {
            // A non-nested begin commits and drops every stacked transaction, so it always
            // continues with an empty stack.
            if (!isNested && !transactions.isEmpty()) {
                LOG.info("Clear transaction in get transaction because stack is not empty when use unnested transaction. "
                        + "SessionId is " + sessionId + ".");
                clearAllTransactions(transactions);
            }
            // A clean transaction that getTransaction started implicitly is committed and popped,
            // so the new transaction replaces it instead of stacking on it.
            if (!transactions.isEmpty()) {
                HiveHBaseTransaction curretTransaction = transactions.peek();
                if (!curretTransaction.isDirty() && curretTransaction.isAutoStart()) {
                    curretTransaction.getTransaction().commit();
                    transactions.pop();
                }
            }
            if (transactions.isEmpty()) {
                Transaction hbaseTransaction = manager.AllocateTransaction();
                HiveHBaseTransaction transaction = new HiveHBaseTransaction(hbaseTransaction, isAuto, isNested,
                        autoStart);
                transactions.push(transaction);
                return new CommandProcessorResponse(0);
            }
            // Only nested begins reach this point. A new transaction is pushed unless the top is a
            // clean auto transaction and this begin is not auto: for example, a nested non-auto
            // begin over a clean auto top reuses that top and pushes nothing.
            HiveHBaseTransaction curretTransaction = transactions.peek();
            if (curretTransaction == null || !curretTransaction.isAuto() || curretTransaction.isDirty() || isAuto) {
                Transaction hbaseTransaction = manager.AllocateTransaction();
                HiveHBaseTransaction transaction = new HiveHBaseTransaction(hbaseTransaction, isAuto, isNested,
                        autoStart);
                transactions.push(transaction);
            }
        } catch (IOException e) {
            String errorMsg = "Begin transaction failed with IOException: " + e.getMessage() + "\n"
                    + StringUtils.stringifyException(e);
            return new CommandProcessorResponse(11, errorMsg, "");
        }
        return new CommandProcessorResponse(0);

    }

    /**
     * Commits from the top down, popping each transaction before its commit; if a commit throws,
     * that transaction is already off the stack and the ones beneath it remain.
     */
    private static synchronized void clearAllTransactions(Stack<HiveHBaseTransaction> transactions) throws IOException {
        while (!transactions.isEmpty())
            transactions.pop().getTransaction().commit();
    }

    /**
     * Discards the top transaction without committing it, and begins a fresh auto transaction in
     * its place when the discarded one was auto. An empty stack leaves everything as it is, and
     * the response is code 0.
     */
    public static synchronized CommandProcessorResponse rollbackTransaction(String sessionId, boolean isNested,
            boolean readUncommitted) {
        Stack<HiveHBaseTransaction> transactions = getOrAllocTransactionStack(sessionId);
        if (!transactions.isEmpty()) {
            HiveHBaseTransaction trans = transactions.pop();
            if (trans != null && trans.isAuto()) {
                beginTransaction(sessionId, true, isNested, readUncommitted);
            }
        }
        return new CommandProcessorResponse(0);
    }

    /**
     * Removes the session's whole stack from the map without committing anything and returns it,
     * or null if the session had none.
     */
    public static synchronized Stack<HiveHBaseTransaction> cleanTransaction(String sessionId) {
        LOG.debug("clean transaction for session " + sessionId);
        return remove(sessionId);
    }

    /**
     * Uses get rather than getOrAllocTransactionStack, so checking an unknown session creates no
     * stack; only the top transaction is examined.
     */
    public static synchronized boolean isDirty(String sessionId) {
        Stack<HiveHBaseTransaction> transactionStack = get(sessionId);
        if (transactionStack == null || transactionStack.isEmpty())
            return false;
        return transactionStack.peek().isDirty();
    }

    /**
     * Builds the manager from a fresh HBase configuration and its own connection; if the manager
     * constructor throws, that connection is closed before the exception is rethrown.
     */
    private static synchronized void init() throws IOException, KeeperException {
        if (manager == null) {
            Configuration conf = HBaseConfiguration.create();
            HConnection connection = HConnectionManager.createConnection(conf);
            try {
                manager = new org.apache.hadoop.hbase.transaction.TransactionManager(conf, connection);
            } catch (Exception e) {
                connection.close();
                throw e;
            }
        }
    }
}
