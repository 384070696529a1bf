// Stand-in for the host engine's Task: one stage of a query plan, run by the driver.
package org.apache.hadoop.hive.ql.exec;

import java.io.Serializable;

import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.DriverContext;
import org.apache.hadoop.hive.ql.plan.api.StageType;
import org.apache.hadoop.hive.ql.session.SessionState;

public abstract class Task<T extends Serializable> {
  protected T work;
  protected HiveConf conf;
  protected SessionState.LogHelper console;

  /**
   * ctx is dropped in this stub; the library's Task keeps the driver context.
   */
  public void initialize(HiveConf conf, DriverContext ctx) {
    this.conf = conf;
    this.console = new SessionState.LogHelper(LogFactory.getLog(getClass()));
  }

  public void setWork(T work) {
    this.work = work;
  }

  public abstract int execute(DriverContext driverContext);

  public abstract StageType getType();

  public abstract String getName();
}
