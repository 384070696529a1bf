package org.apache.hadoop.hive.hbase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hive.hbase.HBaseWritableWarpper.ResultWarpper;
import org.apache.hadoop.hive.hbase.hyperbase.schema.HBaseColumnsParser;
import org.apache.hadoop.hive.hbase.hyperbase.schema.HBasePrimitiveColumn;
import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.hadoop.hive.ql.plan.ExprNodeColumnDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeConstantDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeFieldDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFBridge;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPAnd;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.hadoop.hive.serde2.typeinfo.StructTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;

/** Builds what the engine hands to the plug-in in the tests: expressions, flattened columns, reads. */
public class Exprs {
  public static final String MAPPING = ":key,f:c,f:d";
  public static final String COLUMNS = "key,c,d";
  public static final String KEY_TYPE = "struct<a:string,b:string>";
  public static final String TYPES = KEY_TYPE + ",string,string";

  public static ExprNodeDesc col(String name) {
    return new ExprNodeColumnDesc(TypeInfoFactory.stringTypeInfo, name, "t", false);
  }

  /** A field of the struct row key, as key.a. */
  public static ExprNodeDesc key(String field) {
    StructTypeInfo keyType = (StructTypeInfo) TypeInfoUtils.getTypeInfoFromTypeString(KEY_TYPE);
    return new ExprNodeFieldDesc(keyType.getStructFieldTypeInfo(field),
        new ExprNodeColumnDesc(keyType, "key", "t", false), field, false);
  }

  public static ExprNodeDesc func(GenericUDF udf, Object... children) {
    List<ExprNodeDesc> list = new ArrayList<ExprNodeDesc>();
    for (Object child : children) {
      list.add(child instanceof ExprNodeDesc ? (ExprNodeDesc) child : new ExprNodeConstantDesc(child));
    }
    return new ExprNodeGenericFuncDesc(TypeInfoFactory.booleanTypeInfo, udf, list);
  }

  public static ExprNodeDesc and(ExprNodeDesc... children) {
    ExprNodeDesc result = children[0];
    for (int i = 1; i < children.length; i++) {
      result = func(new GenericUDFOPAnd(), result, children[i]);
    }
    return result;
  }

  public static ExprNodeDesc like(ExprNodeDesc column, String pattern) {
    return func(new GenericUDFBridge("like", false, UDF.class), column, pattern);
  }

  /** The columns of MAPPING, COLUMNS and TYPES flattened, the key parts of the given widths. */
  public static Map<String, HBasePrimitiveColumn> flatten(String rowkeyWidth) throws Exception {
    Properties props = new Properties();
    props.setProperty("columns", COLUMNS);
    props.setProperty("columns.types", TYPES);
    return new HBaseColumnsParser(HBaseSerDe.parseColumnsMapping(MAPPING), "string", false, rowkeyWidth)
        .flatPrimitiveColumns(LazySimpleSerDe.initSerdeParams(new Configuration(), props, "t"), 0);
  }

  /** A row of family f's columns c and d. */
  public static Result row(String key, String c, String d) {
    byte[] f = Bytes.toBytes("f");
    return Result.create(Arrays.<Cell>asList(new KeyValue(Bytes.toBytes(key), f, Bytes.toBytes("c"), Bytes.toBytes(c)),
        new KeyValue(Bytes.toBytes(key), f, Bytes.toBytes("d"), Bytes.toBytes(d))));
  }

  /** Each row of every split, read as the engine reads them: its key, then = and its values. */
  public static List<String> readAll(HiveHBaseTableInputFormat format, InputSplit[] splits, JobConf job)
      throws Exception {
    List<String> keys = new ArrayList<String>();
    for (InputSplit split : splits) {
      RecordReader<ImmutableBytesWritable, ResultWarpper> reader = format.getRecordReader(split, job, null);
      ImmutableBytesWritable key = reader.createKey();
      for (ResultWarpper value = reader.createValue(); reader.next(key, value); value = reader.createValue()) {
        List<String> values = new ArrayList<String>();
        for (Cell cell : value.getResult().rawCells()) {
          values.add(Bytes.toString(CellUtil.cloneValue(cell)));
        }
        keys.add(Bytes.toString(key.copyBytes()) + "=" + StringUtils.join(values, ","));
      }
      reader.close();
    }
    return keys;
  }
}
