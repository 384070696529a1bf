/*
 * Plugs the transactional input and output formats into Hive's HBase storage handler, so that
 * reads and writes of its tables go through the session's HBase transaction. It also sets a
 * THEMIS_ENABLE flag on column family descriptors.
 */
package org.apache.hadoop.hive.hbase.transaction;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hive.hbase.HBaseStorageHandler;
import org.apache.hadoop.hive.ql.plan.TableDesc;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.OutputFormat;

/**
 * A storage handler for hbase transaction table.
 */
public class HBaseTransactionStorageHandler extends HBaseStorageHandler {

    static final Log LOG = LogFactory.getLog(HBaseTransactionStorageHandler.class);

    @Override
    public Class<? extends InputFormat> getInputFormatClass() {
        return HBaseTransactionInputFormat.class;
    }

    @Override
    public Class<? extends OutputFormat> getOutputFormatClass() {
        return HBaseTransactionOutputFormat.class;
    }

    @Override
    public void configureOutputJobProperties(TableDesc tableDesc, Map<String, String> jobProperties) {
        LOG.info("configure output jobProperties in HBaseTransactionStorageHandler.");
        super.configureOutputJobProperties(tableDesc, jobProperties);
        // After the parent fills in the output properties, the passthrough key is pointed at the
        // transactional output format, and Map.put replaces any value already there.
        jobProperties.put("hive.passthrough.storagehandler.of",
                "org.apache.hadoop.hive.hbase.transaction.HBaseTransactionOutputFormat");
    }
    
    @Override
    protected void setHColumnDescriptorValues(HColumnDescriptor hcd){
        // Overrides the parent without calling it, so THEMIS_ENABLE set to true is the only value
        // applied here.
        hcd.setValue("THEMIS_ENABLE", "true");
    }
}
