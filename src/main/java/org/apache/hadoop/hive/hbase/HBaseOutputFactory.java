/*
 * Keeps the OutputFormat class that getOutputClass returns in one static field. It starts as
 * HiveHBaseTableOutputFormat, and setOutputClass replaces it for every later caller, while
 * getDefaultClass always returns the initial class.
 */
package org.apache.hadoop.hive.hbase;

import org.apache.hadoop.mapred.OutputFormat;

public class HBaseOutputFactory {
  
  private final static Class<? extends OutputFormat> DEFAULT_OUTPUT_CLASS = HiveHBaseTableOutputFormat.class;
  
  private static Class<? extends OutputFormat> outputClass = DEFAULT_OUTPUT_CLASS;

  static public Class<? extends OutputFormat> getOutputClass(){
    return outputClass;
  }
  
  static public void setOutputClass(Class<? extends OutputFormat> outputClass){
    HBaseOutputFactory.outputClass = outputClass;
  }
  
  static public Class<? extends OutputFormat> getDefaultClass(){
    return DEFAULT_OUTPUT_CLASS;
  }

}
