/*
 * Tests SecondaryIndexPredicateAnalyzer, which splits a predicate into search conditions and a
 * residual that Hive still evaluates. It then turns the conditions into scan start and stop rows
 * and filters. scan() requires the whole predicate to be taken and returns the analyzed
 * attributes; only() requires exactly one filter of a given type. The tests cover what stays in
 * the residual, a constant on the left, IN and LIKE on row key parts, bounds across key parts, and
 * how wrapped column descriptors compare.
 */
package org.apache.hadoop.hive.hbase.filter.predicate;

import static org.apache.hadoop.hive.hbase.Exprs.and;
import static org.apache.hadoop.hive.hbase.Exprs.col;
import static org.apache.hadoop.hive.hbase.Exprs.func;
import static org.apache.hadoop.hive.hbase.Exprs.key;
import static org.apache.hadoop.hive.hbase.Exprs.like;
import static org.apache.hadoop.hive.hbase.Exprs.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.FusionRowFilter;
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.hbase.Exprs;
import org.apache.hadoop.hive.hbase.HBaseExprNodeColumnDesc;
import org.apache.hadoop.hive.hbase.HiveHBaseTableInputFormat;
import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.hadoop.hive.ql.index.IndexSearchCondition;
import org.apache.hadoop.hive.ql.plan.ExprNodeColumnDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFBridge;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFIn;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqual;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPGreaterThan;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPLessThan;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPOr;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.junit.Test;

public class SecondaryIndexPredicateAnalyzerTest {

  private static SecondaryIndexPredicateAnalyzer analyzer(String rowkeyWidth) throws Exception {
    HiveConf conf = new HiveConf();
    // Enables the fusion row filter, the type the LIKE test expects.
    conf.setBoolean(HiveConf.ConfVars.HBASE_FUSIONROW_FILTER.varname, true);
    return new SecondaryIndexPredicateAnalyzer(Exprs.flatten(rowkeyWidth), new HiveHBaseTableInputFormat(), conf, false);
  }

  /**
   * Asserts a null residual first, so each caller's predicate must be fully consumed.
   */
  private static SecondaryIndexPredicateAnalyzer.AnalyzedScanAttributes scan(ExprNodeDesc predicate,
      String rowkeyWidth) throws Exception {
    SecondaryIndexPredicateAnalyzer analyzer = analyzer(rowkeyWidth);
    List<IndexSearchCondition> conditions = new ArrayList<IndexSearchCondition>();
    assertNull(analyzer.analyzePredicate(predicate, conditions));
    return analyzer.analyze(conditions);
  }

  private static Filter only(FilterList filters, Class<?> type) {
    assertEquals(1, filters.getFilters().size());
    assertTrue(type.isInstance(filters.getFilters().get(0)));
    return filters.getFilters().get(0);
  }

  @Test
  public void orAndNonColumnComparisonsStayInTheResidual() throws Exception {
    // The whole OR comes back as the residual.
    ExprNodeDesc or = func(new GenericUDFOPOr(), func(new GenericUDFOPEqual(), col("c"), "1"),
        func(new GenericUDFOPEqual(), col("d"), "2"));
    ExprNodeDesc columns = func(new GenericUDFOPEqual(), col("c"), col("d"));
    List<IndexSearchCondition> conditions = new ArrayList<IndexSearchCondition>();
    assertTrue(or.isSame(analyzer("").analyzePredicate(or, conditions)));
    // Within the AND, c = d stays as the residual while c = 1 goes into conditions.
    assertTrue(columns.isSame(analyzer("").analyzePredicate(
        and(columns, func(new GenericUDFOPEqual(), col("c"), "1")), conditions)));
    // An IN whose list holds a column is kept whole.
    ExprNodeDesc in = func(new GenericUDFIn(), col("c"), "1", col("d"));
    assertTrue(in.isSame(analyzer("").analyzePredicate(in, conditions)));
    // The shared list holds only c = 1, taken from the AND.
    assertEquals(1, conditions.size());
  }

  @Test
  public void constantOnTheLeftMirrorsTheOperator() throws Exception {
    // 5 > c is read as c < 5, so a c of 3 passes and a c of 7 does not.
    Filter filter = only(scan(func(new GenericUDFOPGreaterThan(), "5", col("c")), "").getFilterList(), Filter.class);
    assertTrue(filter.accept(row("k", "3", "x")));
    assertFalse(filter.accept(row("k", "7", "x")));
    // extract_json on c compared with a constant also becomes a single filter.
    ExprNodeDesc json = func(new GenericUDFBridge("extract_json", false, UDF.class), col("c"), "$.x");
    filter = only(scan(func(new GenericUDFOPLessThan(), json, "5"), "").getFilterList(), Filter.class);
    assertTrue(filter.accept(row("k", "3", "x")));
  }

  @Test
  public void inOnAKeyPartGivesOneRangeAValue() throws Exception {
    // IN on key part a gives a MultiRowRangeFilter that accepts keys whose a part is x or y.
    Filter filter = only(scan(func(new GenericUDFIn(), key("a"), "x", "y"), "").getFilterList(),
        MultiRowRangeFilter.class);
    assertTrue(filter.accept(row("x|m", "", "")));
    assertTrue(filter.accept(row("y|a", "", "")));
    // xa|m fails because the part must equal x, not begin with it.
    assertFalse(filter.accept(row("xa|m", "", "")));
    assertFalse(filter.accept(row("z|a", "", "")));
    // Adding an IN on key part b still gives one range filter.
    filter = only(scan(and(func(new GenericUDFIn(), key("a"), "x", "y"), func(new GenericUDFIn(), key("b"), "", "m")), "")
        .getFilterList(), MultiRowRangeFilter.class);
    assertTrue(filter.accept(row("x|", "", "")));
  }

  @Test
  public void likeOnAKeyPartPlacesItsRunsAtTheirByteOffsets() throws Exception {
    // With widths 1 and 4, ab must sit at bytes 0 and 1 of part b and c at byte 3, with _ matching
    // any one byte. So abzc passes and abcz fails.
    Filter filter = only(scan(like(key("b"), "ab_c"), "1,4").getFilterList(), FusionRowFilter.class);
    assertTrue(filter.accept(row("x|abzc", "", "")));
    assertFalse(filter.accept(row("x|abcz", "", "")));
    // The escaped underscore is a literal, so _b must sit at bytes 0 and 1.
    filter = only(scan(like(key("b"), "\\_b_c"), "1,4").getFilterList(), FusionRowFilter.class);
    assertTrue(filter.accept(row("x|_bzc", "", "")));
    assertFalse(filter.accept(row("x|_bcz", "", "")));
  }

  @Test
  public void boundsOnSuccessiveKeyPartsBuildStartAndStopRows() throws Exception {
    // a = x gives start x| and stop x}, the separator byte raised by one.
    SecondaryIndexPredicateAnalyzer.AnalyzedScanAttributes attributes =
        scan(func(new GenericUDFOPEqual(), key("a"), "x"), "1,1");
    assertEquals("x|", Bytes.toString(attributes.getStartStopRow().getFirst()));
    assertEquals("x}", Bytes.toString(attributes.getStartStopRow().getSecond()));
    attributes = scan(and(func(new GenericUDFOPEqual(), key("a"), "x"), func(new GenericUDFOPLessThan(), key("b"), "n")),
        "1,1");
    // Adding b < n gives start x and stop x|o, with n raised by one.
    assertEquals("x", Bytes.toString(attributes.getStartStopRow().getFirst()));
    assertEquals("x|o", Bytes.toString(attributes.getStartStopRow().getSecond()));
    // m < b is read as b > m, so the start is x|m.
    attributes = scan(and(func(new GenericUDFOPEqual(), key("a"), "x"), func(new GenericUDFOPLessThan(), "m", key("b"))),
        "1,1");
    assertEquals("x|m", Bytes.toString(attributes.getStartStopRow().getFirst()));
    // a > m starts at m| and sets no stop row.
    attributes = scan(func(new GenericUDFOPGreaterThan(), key("a"), "m"), "1,1");
    assertEquals("m|", Bytes.toString(attributes.getStartStopRow().getFirst()));
    assertEquals("", Bytes.toString(attributes.getStartStopRow().getSecond()));
    // With no widths given, the start is only m.
    attributes = scan(and(func(new GenericUDFOPGreaterThan(), key("a"), "m"), func(new GenericUDFOPEqual(), key("b"), "x")), "");
    assertEquals("m", Bytes.toString(attributes.getStartStopRow().getFirst()));
  }

  @Test
  public void wrappedColumnsCompareByColumnTypeAndPath() {
    HBaseExprNodeColumnDesc a = new HBaseExprNodeColumnDesc((ExprNodeColumnDesc) col("c"));
    HBaseExprNodeColumnDesc b = new HBaseExprNodeColumnDesc((ExprNodeColumnDesc) col("c"));
    // Two wrappers of the same column are both same and equal.
    assertTrue(a.isSame(b) && a.equals(b));
    b.setBsonPath("x.y");
    // Setting a bson path on one makes them differ.
    assertFalse(a.isSame(b));
    // A different column type makes them differ too.
    assertFalse(a.isSame(new HBaseExprNodeColumnDesc(
        new ExprNodeColumnDesc(TypeInfoFactory.intTypeInfo, "c", "t", false))));
  }
}
