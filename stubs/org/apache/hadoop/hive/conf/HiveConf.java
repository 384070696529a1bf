// Stand-in for the host engine's HiveConf: a Configuration carrying the engine variables the plug-in reads.
package org.apache.hadoop.hive.conf;

import org.apache.hadoop.conf.Configuration;

public class HiveConf extends Configuration {

  public enum ConfVars {
    HIVEQUERYUSER("hive.query.user", System.getProperty("user.name")),
    HYPERBASE_BULKLOAD_TMP_OUPTPUT_PATH("hive.hyperbase.bulkload.tmp.output.path", ""),
    HBASE_FUSIONROW_FILTER("hive.hbase.fusionrow.filter", false),
    HYPERBASE_INTEGER_TRANSFORM("hive.hyperbase.integer.transform", false),
    HYPERBASE_BIGINT_TRANSFORM("hive.hyperbase.bigint.transform", false),
    HYPERBASE_ROWKEY_DELIM("hive.hyperbase.rowkey.delimiter", "|"),
    HYPERBASE_ROWKEY_DELIM_INDEX("hive.hyperbase.rowkey.delimiter.index", 0),
    HIVE_PART_AS_HYPERBASE_TABLE("hive.partition.as.hyperbase.table", true),
    HYPERBASE_TRANSACTION_SESSIONID("hive.hyperbase.transaction.sessionid", ""),
    NGMR_NESTED_TRANSACTION("ngmr.nested.transaction", false),
    NGMR_TRANSACTION_READUNCOMMITTED("ngmr.transaction.read.uncommitted", false),
    NGMR_TRANSACTION_READCOMMITTED("ngmr.transaction.read.committed", false),
    HYPERBASE_MAP_TASKS("hive.hyperbase.map.tasks", 0),
    HYPERBASE_READER("hive.hyperbase.reader", false),
    HYPERBASE_READER_SPLIT_SIZE("hive.hyperbase.reader.split.size", 67108864),
    HYPERBASE_SPLIT_SIZE("hive.hyperbase.split.size", 1073741824),
    HYPERBASE_SUBSPLIT_SIZE("hive.hyperbase.subsplit.size", 134217728),
    HBASE_USE_INDEX("hive.hbase.use.index", "");

    public final String varname;
    public final String defaultVal;
    public final boolean defaultBoolVal;

    ConfVars(String varname, String defaultVal, boolean defaultBoolVal) {
      this.varname = varname;
      this.defaultVal = defaultVal;
      this.defaultBoolVal = defaultBoolVal;
    }

    ConfVars(String varname, String defaultVal) {
      this(varname, defaultVal, false);
    }

    ConfVars(String varname, boolean defaultVal) {
      this(varname, String.valueOf(defaultVal), defaultVal);
    }

    ConfVars(String varname, int defaultVal) {
      this(varname, String.valueOf(defaultVal), false);
    }

    public String getDefaultValue() {
      return defaultVal;
    }

    @Override
    public String toString() {
      return varname;
    }
  }

  /**
   * Only the ConfVars defaults are applied here; the library's constructor also loads
   * hive-site.xml and system-property overrides.
   */
  public HiveConf() {
    applyDefaults();
  }

  private void applyDefaults() {
    for (ConfVars v : ConfVars.values()) {
      if (get(v.varname) == null && v.defaultVal != null) {
        set(v.varname, v.defaultVal);
      }
    }
  }

  /**
   * There is no assertion that var is a string variable, as the library's getVar makes.
   */
  public static String getVar(Configuration conf, ConfVars var) {
    return conf.get(var.varname, var.defaultVal);
  }

  /**
   * There is no assertion that var is a boolean variable, as the library's getBoolVar makes.
   */
  public static boolean getBoolVar(Configuration conf, ConfVars var) {
    return conf.getBoolean(var.varname, var.defaultBoolVal);
  }
}
