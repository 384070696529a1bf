/*
 * Races several alternative scans of one table split and reads the rest of the split from
 * whichever returned its first row fastest. The constructor opens one IndexTableRecordReader per
 * non-null scan. The first nextKeyValue runs each of them in its own ScannerThread and waits for
 * the quickest first row. It then closes the others, reports every scan's latency to the shared
 * CBOContext and fixes preferIndex. Later reads all go to the chosen reader. A filter set before
 * that first call makes each scan skip rows until one passes.
 */
package org.apache.hadoop.hive.hbase;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.IndexTableRecordReader;
import org.apache.hadoop.hbase.mapreduce.TableRecordReader;
import org.apache.hadoop.hbase.mapreduce.TableSplit;
import org.apache.hadoop.hive.hbase.hyperbase.predicate.CBOContext;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class ProfilableTableRecordReader extends TableRecordReader {

  Scan[] scans;
  CBOContext cboContext;
  TableSplit tableSplit;
  TaskAttemptContext tac;
  /**
   * Per scan, the milliseconds to the first row, or -1 for a scan that was null, failed or was
   * force closed.
   */
  long latencies[] = null;
  /**
   * Per scan, whether its first nextKeyValue found a row.
   */
  boolean fetchRes[] = null;
  TableRecordReader internalReaders[] = null;
  ScannerThread internalReaderThreads[] = null;
  boolean isFirstFetch = true;

  /**
   * Index of the chosen scan, -1 until the first nextKeyValue picks one, so getCurrentValue and
   * getCurrentKey must not run before that.
   */
  int preferIndex = -1;

  /**
   * Set by any thread that ends its first read without an exception; it tells the waiting loop to
   * look at the latencies.
   */
  volatile boolean hasGotResult = false;

  /**
   * The last error of a scan that failed to open or to read its first row, handed on when no scan
   * gives a result.
   */
  volatile Exception scanError = null;

  static final Log LOG = LogFactory.getLog(ProfilableTableRecordReader.class);
  
  /**
   * Must be called before the first nextKeyValue: each existing scan thread takes its own copy
   * now, and only threads started afterwards use it.
   */
  public void setRecordReaderFilter(ProfilableTableRecordReaderFilter filter) {
    LOG.debug("[CBO] set record reader filter for profilable table record reader : " + filter);
    if (filter != null) {
      for (ScannerThread scanThread : internalReaderThreads) {
        if (scanThread != null) {
          scanThread.setFilter(filter);
        }
      }
    }
  }

  /**
   * Performs one scan's first read in the background and records how long it took.
   */
  class ScannerThread implements Runnable {
    int index;
    TableRecordReader reader;
    CBOContext cboContext;
    long latency = -1;
    boolean isForceClose = false;
    ProfilableTableRecordReaderFilter copyedFilter = null;
    /**
     * One plus the number of rows the filter rejected.
     */
    long resultCount = 1;
    double matchedRatio = 1.0;

    ScannerThread(int index, TableRecordReader reader, CBOContext cboContext) {
      this.index = index;
      this.reader = reader;
      this.cboContext = cboContext;
    }

    void setFilter(ProfilableTableRecordReaderFilter filter) {
      copyedFilter = filter.newCopy();
    }

    public void run() {
      long startTime = System.currentTimeMillis();
      try {
        if (copyedFilter != null) {
          // Reads until the filter accepts a row, which stays the reader's current row. E.g. three
          // rejected rows and then a match give resultCount 4 and matchedRatio 0.25. If the scan
          // runs out first, fetchRes is false.
          while ((fetchRes[index] = reader.nextKeyValue())) {
            Result result = reader.getCurrentValue();
            if (copyedFilter.filter(result)) {
              break;
            } else {
              resultCount++;
            }
          }
          matchedRatio = 1.0 / resultCount;
        } else {
          fetchRes[index] = reader.nextKeyValue();
        }
        // Set even for a scan that found no row, so an empty scan records a latency and can be
        // chosen.
        hasGotResult = true;
        // A scan closed by the race keeps latency -1, so it is reported as having lost.
        if (!isForceClose) {
          latency = System.currentTimeMillis() - startTime;
          latencies[index] = latency;
          if (copyedFilter == null) {
            LOG.debug("[CBO] Scan " + index + " has fetched result in " + latency
                + "ms. Fetch result is " + fetchRes[index] + ", No predicate filter founded.");
          } else {
            LOG.debug("[CBO] Scan " + index + " has fetched result in " + latency
                + "ms. Fetch result is " + fetchRes[index] + ", Matched result ratio is "
                + matchedRatio + ".");
          }
        } else {
          LOG.debug("[CBO] Scan " + index + " has been force closed.");
        }
      } catch (IOException e) {
        latency = -1;
        latencies[index] = latency;
        scanError = e;
        e.printStackTrace();
      } catch (InterruptedException e) {
        latency = -1;
        latencies[index] = latency;
        scanError = e;
        e.printStackTrace();
      }
    }

    /**
     * The flag is set before closing, so if the running thread returns afterwards it records no
     * latency.
     */
    public void close(boolean isForceClose) {
      this.isForceClose = isForceClose;
      reader.close();
    }
  }

  /**
   * Joins the non-null scans with commas for logging; null entries are written as NULL.
   */
  private String scansToString(Scan[] scans) {
    StringBuffer sb = new StringBuffer();
    for (Scan scan : scans) {
      if (scan != null) {
        if (sb.length() != 0) {
          sb.append(", ");
        }
        sb.append(scan.toString());
      } else {
        sb.append("NULL");
      }
    }
    return sb.toString();
  }

  public ProfilableTableRecordReader(Scan[] scans, CBOContext cboContext, TableSplit tableSplit,
      TaskAttemptContext tac, HTable table) {
    this.scans = scans;
    this.cboContext = cboContext;
    this.tableSplit = tableSplit;
    this.tac = tac;
    // Each non-null scan gets its own reader on the shared table and split.
    internalReaders = new IndexTableRecordReader[scans.length];
    latencies = new long[scans.length];
    internalReaderThreads = new ScannerThread[scans.length];
    fetchRes = new boolean[scans.length];
    isFirstFetch = true;
    for (int i = 0; i < internalReaders.length; i++) {
      latencies[i] = -1;
      if (scans[i] != null) {
        internalReaders[i] = new IndexTableRecordReader();
        fetchRes[i] = false;
        internalReaderThreads[i] = new ScannerThread(i, internalReaders[i], cboContext);
        try {
          internalReaders[i].setScan(scans[i]);
          internalReaders[i].setHTable(table);
          internalReaders[i].initialize(tableSplit, null);
        } catch (IOException e) {
          // A reader that cannot open takes no part in the race.
          scanError = e;
          // The reader itself stays in internalReaders, so close still closes it.
          internalReaderThreads[i] = null;
        } catch (InterruptedException e) {
          scanError = e;
          internalReaderThreads[i] = null;
        }
      } else {
        internalReaders[i] = null;
        latencies[i] = -1;
        fetchRes[i] = false;
        internalReaderThreads[i] = null;
      }
    }
    LOG.debug("Create profilable record reader for " + scansToString(scans) + ".");
  }

  /**
   * Closes every reader that was created, the chosen one included.
   */
  public void close() {
    for (TableRecordReader trr : internalReaders) {
      if (trr != null) {
        trr.close();
      }
    }
  }

  public boolean nextKeyValue() throws IOException, InterruptedException {
    if (isFirstFetch) {
      // Threads start only on the first call; a null thread marks a scan that was null or failed
      // to open.
      Thread[] threads = new Thread[internalReaderThreads.length];
      for (int i = 0; i < internalReaderThreads.length; i++) {
        if (internalReaderThreads[i] != null) {
          threads[i] = new Thread(internalReaderThreads[i]);
          threads[i].start();
        } else {
          threads[i] = null;
        }
      }

      long start = System.currentTimeMillis();
      long waiting = -1;
      // Polls every 10 ms. When the fastest latency is known, it waits until twice that time since
      // start so that a scan that is almost as fast can still win. It stops when every scan has
      // ended without a result.
      while (waiting < 0 || (System.currentTimeMillis() - start < waiting * 2)) {
        boolean running = false;
        for (Thread thread : threads) {
          running |= thread != null && thread.isAlive();
        }
        // Takes the lowest latency so far as the winner. E.g. if scan 0 reports 40 ms, the loop
        // runs until 80 ms after start, and if scan 1 reports 30 ms before then, scan 1 wins; on
        // equal latencies the lower index is kept.
        if (hasGotResult) {
          for (int i = 0; i < internalReaderThreads.length; i++) {
            if (internalReaderThreads[i] != null && latencies[i] >= 0) {
              if ((waiting < 0) || (waiting > latencies[i])) {
                waiting = latencies[i];
                preferIndex = i;
              }
            }
          }
        }
        // No result yet and no thread alive means every scan failed, so waiting stops.
        if (waiting < 0 && !running) {
          break;
        }
        Thread.sleep(10);
      }

      int i = 0;
      // Force-closes still-running scans and closes finished scans that lost normally; the
      // winner's reader stays open.
      for (Thread thread : threads) {
        if (thread != null && thread.isAlive()) {
          LOG.debug("Interrupt scan " + i + " because other scan\'s has got result.");
          internalReaderThreads[i].close(true);
        } else {
          if (thread == null) {
            LOG.debug("Scan " + i + " has been eliminated.");
          } else if (i != preferIndex) {
            LOG.debug("Scan " + i + " is not alived. But it's not prefer index.");
            internalReaderThreads[i].close(false);
          }
        }
        i++;
      }

      if (LOG.isDebugEnabled()) {
        StringBuffer sb = new StringBuffer();
        for (int idx = 0; idx < fetchRes.length; idx++) {
          if (idx > 0) {
            sb.append(",");
          }
          sb.append(idx).append(":").append(fetchRes[idx]).append("(").append(latencies[idx]).append(")");
        }
        LOG.debug("Scan result is : " + sb.toString());
      }

      // No scan finished its first read, so the last recorded error is passed on as the cause.
      if (preferIndex < 0) {
        throw new IOException("No scan of " + scansToString(scans) + " gave a result", scanError);
      }
      LOG.debug("Prefer scan index is " + preferIndex + ", fetch result is " + fetchRes[preferIndex]
          + ".");
      isFirstFetch = false;
      // Holds the context's lock so that all per-scan metrics are written as one unit for any
      // other code that locks it; null, failed and force-closed scans report -1.
      synchronized (cboContext) {
    	  for (i = 0 ; i < scans.length; i++) {
    		  if (internalReaderThreads[i] != null && !internalReaderThreads[i].isForceClose) {
    			  cboContext.updateScannerMetrics(i, latencies[i]);
    		  } else {
    			  cboContext.updateScannerMetrics(i, -1);
    		  }
    	  }
      }
      // Returns the winner's first-read outcome; its first row is already current in its reader.
      return fetchRes[preferIndex];
    } else {
      // After the race, every call reads from the chosen reader alone.
      return internalReaders[preferIndex].nextKeyValue();
    }
  }

  /**
   * Returns the current value.
   * 
   * @return The current value.
   * @throws IOException
   * @throws InterruptedException
   *           When the job is aborted.
   * @see org.apache.hadoop.mapreduce.RecordReader#getCurrentValue()
   */
  public Result getCurrentValue() throws IOException, InterruptedException {
    return internalReaders[preferIndex].getCurrentValue();
  }

  /**
   * Returns the current key.
   * 
   * @return The current key.
   * @throws IOException
   * @throws InterruptedException
   *           When the job is aborted.
   * @see org.apache.hadoop.mapreduce.RecordReader#getCurrentKey()
   */
  public ImmutableBytesWritable getCurrentKey() throws IOException, InterruptedException {
    return internalReaders[preferIndex].getCurrentKey();
  }
}
