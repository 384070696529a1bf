// Stand-in for the host engine's HiveStorageHandler: what a storage plug-in supplies to the engine.
package org.apache.hadoop.hive.ql.metadata;

import java.util.Map;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.hive.metastore.HiveMetaHook;
import org.apache.hadoop.hive.ql.plan.TableDesc;
import org.apache.hadoop.hive.serde2.SerDe;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputFormat;

@SuppressWarnings("rawtypes")
public interface HiveStorageHandler extends Configurable {
  Class<? extends InputFormat> getInputFormatClass();

  Class<? extends OutputFormat> getOutputFormatClass();

  Class<? extends SerDe> getSerDeClass();

  HiveMetaHook getMetaHook();

  void configureInputJobProperties(TableDesc tableDesc, Map<String, String> jobProperties);

  void configureOutputJobProperties(TableDesc tableDesc, Map<String, String> jobProperties);

  void configureJobConf(TableDesc tableDesc, JobConf jobConf);
}
