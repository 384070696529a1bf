/*
 * Tests SearchPredicateAnalyzer, which turns contains calls on known columns into one search query
 * and a sort. analyzer() gives it two columns in family f: col as a string and n as an int. The
 * query names each field as family:qualifier. The tests check the query JSON for an AND of two
 * contains calls, that a NOT over a partly pushable AND leaves no query, and that a bad query or
 * an unknown column throws an IOException.
 */
package org.apache.hadoop.hive.hbase.filter.predicate;

import static org.apache.hadoop.hive.hbase.Exprs.col;
import static org.apache.hadoop.hive.hbase.Exprs.func;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hive.hbase.hyperbase.schema.HBasePrimitiveColumn;
import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.hadoop.hive.ql.plan.ExprNodeColumnDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeConstantDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFBridge;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPAnd;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqual;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPNot;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.junit.Test;

public class SearchPredicateAnalyzerTest {

  /**
   * A boolean call named contains over the base UDF class, whose two arguments are the column and
   * the query text.
   */
  private static ExprNodeDesc contains(String column, TypeInfo type, String query) {
    return new ExprNodeGenericFuncDesc(TypeInfoFactory.booleanTypeInfo, new GenericUDFBridge("contains", false, UDF.class),
        Arrays.<ExprNodeDesc>asList(new ExprNodeColumnDesc(type, column, "t", false), new ExprNodeConstantDesc(query)));
  }

  /**
   * The qualifier equals the name, so col is queried as f:col and n as f:n.
   */
  private static HBasePrimitiveColumn column(String name, HBasePrimitiveColumn.Type type) {
    HBasePrimitiveColumn pc = new HBasePrimitiveColumn(name, type, false, false);
    pc.setHBaseColumnFamily("f");
    pc.setHBaseColumn(name);
    return pc;
  }

  private static SearchPredicateAnalyzer analyzer() {
    Map<String, HBasePrimitiveColumn> columns = new HashMap<String, HBasePrimitiveColumn>();
    columns.put("col", column("col", HBasePrimitiveColumn.Type.STRING));
    columns.put("n", column("n", HBasePrimitiveColumn.Type.INT));
    return new SearchPredicateAnalyzer(columns);
  }

  @Test
  public void containsCallsBecomeOneQuery() throws IOException {
    SearchPredicateAnalyzer analyzer = analyzer();
    // Each contains call becomes one clause under must. An or inside a query gives should, and
    // [1,5) gives from 1 inclusive to 5 exclusive.
    analyzer.analyzePredicate(new ExprNodeGenericFuncDesc(TypeInfoFactory.booleanTypeInfo, new GenericUDFOPAnd(),
        Arrays.asList(contains("col", TypeInfoFactory.stringTypeInfo, "term'a' or PREFIX'b'"),
            contains("n", TypeInfoFactory.intTypeInfo, "range'[1,5)'"))));
    // Whitespace is stripped from the builder's output, so the JSON layout does not matter.
    assertEquals("{\"bool\":{\"must\":[{\"bool\":{\"should\":[{\"term\":{\"f:col\":\"a\"}},"
        + "{\"prefix\":{\"f:col\":\"b\"}}]}},{\"range\":{\"f:n\":{\"from\":1,\"to\":5,"
        + "\"include_lower\":true,\"include_upper\":false}}}]}}",
        analyzer.getQueryBuilder().toString().replaceAll("\\s", ""));
    // Both columns are recorded as searched.
    assertEquals(2, analyzer.getSearchColumns().size());

    // true asks for descending order, as the JSON below shows.
    analyzer.pushSort(column("n", HBasePrimitiveColumn.Type.INT), true);
    assertEquals(1, analyzer.getSortBuilders().size());
    XContentBuilder json = XContentFactory.jsonBuilder().startObject();
    analyzer.getSortBuilders().get(0).toXContent(json, ToXContent.EMPTY_PARAMS);
    assertEquals("{\"f:n\":{\"order\":\"desc\"}}", json.endObject().string());
  }

  @Test
  public void notOverAPartlyPushedAndIsNotPushed() throws IOException {
    SearchPredicateAnalyzer analyzer = analyzer();
    // The equality on n is not a contains call, so only part of the AND could be pushed.
    analyzer.analyzePredicate(func(new GenericUDFOPNot(), func(new GenericUDFOPAnd(),
        contains("col", TypeInfoFactory.stringTypeInfo, "term'a'"), func(new GenericUDFOPEqual(), col("n"), 5))));
    // Under the NOT, nothing is pushed and no query builder exists.
    assertNull(analyzer.getQueryBuilder());
  }

  @Test
  public void badQueryAndUnknownColumnFail() {
    // One query ends in a dangling and, and the other uses a column the analyzer does not know.
    String[][] cases = { { "col", "term'a' and" }, { "missing", "term'a'" } };
    for (String[] c : cases) {
      try {
        analyzer().analyzePredicate(contains(c[0], TypeInfoFactory.stringTypeInfo, c[1]));
        fail("expected a failure for " + c[0] + " " + c[1]);
      } catch (IOException expected) {
      }
    }
  }
}
