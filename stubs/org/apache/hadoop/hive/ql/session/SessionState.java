// Stand-in for the host engine's SessionState: the session's delegation token path and console logging.
package org.apache.hadoop.hive.ql.session;

import org.apache.commons.logging.Log;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public class SessionState {
  /** The file holding the session's delegation tokens; null when not set. */
  public static Path getDelegationTokenPath(Configuration conf) {
    String p = conf == null ? null : conf.get("hive.delegation.token.path");
    return p == null || p.isEmpty() ? null : new Path(p);
  }

  /** Prints messages to the console (standard error) and the given log. */
  public static class LogHelper {
    protected final Log LOG;

    public LogHelper(Log LOG) {
      this.LOG = LOG;
    }

    public void printError(String error, String detail) {
      System.err.println(error);
      LOG.error(detail == null ? error : error + detail);
    }
  }
}
