/*
 * Translates a Hive predicate tree into an Elasticsearch QueryBuilder, pushing only
 * contains(column, query) calls and the AND, OR and NOT nodes above them. analyzePredicate starts
 * the recursive analyze walk. For each contains call, getSearchFilterParser lexes and parses the
 * query string, the parsed tree generates the query for that column, and the column is recorded in
 * searchColumns. Sort keys are collected separately through pushSort and cleanSort. Callers read
 * results through the getters, and searchColumns keeps growing across repeated analyzePredicate
 * calls.
 */
package org.apache.hadoop.hive.hbase.filter.predicate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hive.hbase.HBaseExprNodeColumnDesc;
import org.apache.hadoop.hive.hbase.filter.parser.ExpressionTree;
import org.apache.hadoop.hive.hbase.filter.parser.SearchFilterLexer;
import org.apache.hadoop.hive.hbase.filter.parser.SearchFilterParser;
import org.apache.hadoop.hive.hbase.hyperbase.schema.HBasePrimitiveColumn;
import org.apache.hadoop.hive.ql.exec.FunctionRegistry;
import org.apache.hadoop.hive.ql.plan.ExprNodeColumnDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeConstantDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFBridge;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.bson.util.BsonNode;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class SearchPredicateAnalyzer {
  private static final Log LOG = LogFactory.getLog(SearchPredicateAnalyzer.class);

  /**
   * Lookups lower-case the column name first, so keys must be lower-case to be found.
   */
  private Map<String, HBasePrimitiveColumn> primitiveColumns = null;

  //contains(column, query string)
  private static final String UDFNAME = "contains";

  /**
   * Stays null if nothing in the predicate could be pushed.
   */
  private QueryBuilder queryBuilder = null;
  /**
   * Filled together with sortColumns by pushSort, so index i of both lists refers to the same
   * column.
   */
  private List<SortBuilder> sortBuilders = new ArrayList<SortBuilder>();

  /**
   * Gets one entry per contains call analyzed, and repeated columns are not merged.
   */
  private List<HyperbasePrimitiveColumn> searchColumns = new ArrayList<HyperbasePrimitiveColumn>();

  private List<HBasePrimitiveColumn> sortColumns = new ArrayList<HBasePrimitiveColumn>();

  // Counts the children that ANDs left out, so a NOT can tell whether the query under it is exact.
  private int leftOut = 0;

  /**
   * Pairs a column with an optional path into its nested value; bsonPath stays null when contains
   * targets the column directly.
   */
  public static class HyperbasePrimitiveColumn {
    private HBasePrimitiveColumn hBasePrimitiveColumn = null;
    private BsonNode[] bsonPath = null;

    public HyperbasePrimitiveColumn(HBasePrimitiveColumn hbaseColumn) {
      this.hBasePrimitiveColumn = hbaseColumn;
    }

    public HBasePrimitiveColumn getHBasePrimitiveColumn() {
      return this.hBasePrimitiveColumn;
    }

    public void setBsonPath(String bsonPath) throws IOException {
      this.bsonPath = BsonNode.split(bsonPath);
    }

    public BsonNode[] getBsonPath() {
      return this.bsonPath;
    }
  }


  public SearchPredicateAnalyzer(Map<String, HBasePrimitiveColumn> primitiveColumns) {
    this.primitiveColumns = primitiveColumns;
  }

  /**
   * Overwrites any earlier result.
   */
  public void analyzePredicate(ExprNodeDesc predicate) throws IOException {
    queryBuilder = analyze(predicate);
  }

  /**
   * Returns null for any node that cannot be pushed, and callers treat null as "not pushed".
   */
  private QueryBuilder analyze(ExprNodeDesc node) throws IOException {
    //do not walk the tree, and skip other functions
    if (!(node instanceof ExprNodeGenericFuncDesc)) {
      return null;
    }

    // AND keeps each pushable child as a must clause and drops the rest, which widens the match;
    // leftOut records each drop. Example: contains(a) AND x > 1 gives must(query on a) and raises
    // leftOut by one.
    if (FunctionRegistry.isOpAnd(node)) {
      //and
      BoolQueryBuilder queryBuilder = new BoolQueryBuilder();
      boolean hasMatch = false;
      for (ExprNodeDesc n : node.getChildren()) {
        QueryBuilder qb = analyze(n);
        if (qb != null) {
          queryBuilder.must(qb);
          hasMatch = true;
        } else {
          leftOut++;
        }
      }
      if (hasMatch) {
        return queryBuilder;
      }
    } else if (FunctionRegistry.isOpOr(node)) {
      //or
      BoolQueryBuilder queryBuilder = new BoolQueryBuilder();
      // OR is all-or-nothing, since dropping an OR branch would narrow the match. A mix of
      // pushable and unpushable children throws in either order, and all unpushable children give
      // null.
      boolean hasMatch = false;
      boolean hasMiss = false;
      for (ExprNodeDesc n : node.getChildren()) {
        QueryBuilder qb = analyze(n);
        if (qb == null) {
          if (hasMatch) {
            //has analyze result , this QueryBuilder fail
            throw new IOException(
                "analyze udf or fail, parent : " + node + ", children : " + n);
          } else {
            hasMiss = true;
            continue;
          }
        } else {
          if (hasMiss) {
            throw new IOException(
                "analyze udf or fail, parent : " + node + ", children : " + n);
          }
          queryBuilder.should(qb);
          hasMatch = true;
        }
      }
      if (hasMatch) {
        return queryBuilder;
      }
    } else if (FunctionRegistry.isOpNot(node)) {
      // NOT reads only its first child; negating a null query, or one whose ANDs left a child out
      // and so match a superset, is skipped, so the NOT is left unpushed.
      int leftOutBefore = leftOut;
      // Only the first child is read.
      QueryBuilder qb = analyze(node.getChildren().get(0));
      if (qb != null && leftOut == leftOutBefore) {
        BoolQueryBuilder queryBuilder = new BoolQueryBuilder();
        queryBuilder.mustNot(qb);
        return queryBuilder;
      }
    } else {
      // Besides AND, OR and NOT, only a bridged UDF named contains is handled; every other
      // function falls through to null.
      ExprNodeGenericFuncDesc funcDesc = (ExprNodeGenericFuncDesc) node;
      if (funcDesc.getGenericUDF() instanceof GenericUDFBridge) {
        GenericUDFBridge func = (GenericUDFBridge) funcDesc.getGenericUDF();
        if (func.getUdfName().equals(UDFNAME)) {
          Pair<HBaseExprNodeColumnDesc, ExprNodeConstantDesc> p = parseChildren(node.getChildren());
          // Malformed contains arguments throw instead of leaving the call unpushed.
          if (p == null) {
            throw new IOException("invalid udf contains.");
          }

          HBaseExprNodeColumnDesc column = p.getFirst();
          ExprNodeConstantDesc value = p.getSecond();

          HBasePrimitiveColumn pc = primitiveColumns.get(column.getColumn().toLowerCase());
          if (pc == null) {
            throw new IOException(
                "miss column in udf contains, column name : " + column.getColumn().toLowerCase());
          }

          HyperbasePrimitiveColumn hpc = new HyperbasePrimitiveColumn(pc);
          //TODO how about generate PredicateProcFactory, remove same hpc
          searchColumns.add(hpc);
          if (column.getBsonPath() != null) {
            hpc.setBsonPath(column.getBsonPath());
          }

          String searchValue = value.getValue().toString();
          if (LOG.isDebugEnabled()) {
            LOG.debug("udf contains column : " + column.getColumn().toLowerCase()
                + ", value : " + searchValue);
          }

          // Any lexing, parsing or query-generation failure surfaces as an IOException wrapping
          // the cause.
          try {
            SearchFilterParser parser = getSearchFilterParser(searchValue);
            QueryBuilder qb = parser.tree.genQueryBuilder(hpc);
            if (LOG.isDebugEnabled()) {
              LOG.debug("parsed QueryBuilder : " + qb);
            }
            return qb;
          } catch (Exception e) {
            throw new IOException(e);
          }
        }
      }
    }

    return null;
  }

  //node.getChildren()
  private Pair<HBaseExprNodeColumnDesc, ExprNodeConstantDesc> parseChildren(
      List<ExprNodeDesc> children) {
    // Accepts exactly two children with a constant second. The first must be a plain column or
    // extract_json(column, constant string path); any other shape, including a non-string path,
    // yields null.
    if (children.size() != 2 || !(children.get(1) instanceof ExprNodeConstantDesc)) {
      return null;
    }
    ExprNodeConstantDesc value = (ExprNodeConstantDesc) children.get(1);

    ExprNodeDesc nodeDesc = children.get(0);
    if (nodeDesc instanceof ExprNodeGenericFuncDesc) {
      ExprNodeGenericFuncDesc function = (ExprNodeGenericFuncDesc) nodeDesc;
      if (function.getGenericUDF().getUdfName().equals("extract_json")) {
        List<ExprNodeDesc> bsonChildren = function.getChildren();
        if (bsonChildren.size() != 2 || !(bsonChildren.get(0) instanceof ExprNodeColumnDesc)
            || !(bsonChildren.get(1) instanceof ExprNodeConstantDesc)) {
          return null;
        }

        HBaseExprNodeColumnDesc bsonColumnDesc =
            new HBaseExprNodeColumnDesc((ExprNodeColumnDesc) bsonChildren.get(0));
        ExprNodeConstantDesc bsonPath = (ExprNodeConstantDesc) bsonChildren.get(1);
        if (bsonPath.getValue() instanceof String) {
          bsonColumnDesc.setBsonPath((String) bsonPath.getValue());
          return new Pair(bsonColumnDesc, value);
        }
      }
    } else if (nodeDesc instanceof ExprNodeColumnDesc) {
      return new Pair(new HBaseExprNodeColumnDesc((ExprNodeColumnDesc) nodeDesc), value);
    }

    return null;
  }

  /**
   * The sort field name comes from the column family and qualifier via Mapping.getFieldName; desc
   * true gives DESC, otherwise ASC.
   */
  public void pushSort(HBasePrimitiveColumn pc, boolean desc) {
    sortColumns.add(pc);
    FieldSortBuilder sb = new FieldSortBuilder(
        Mapping.getFieldName(pc.getHBaseColumnFamily(), pc.getHBaseColumn())).order(desc?SortOrder.DESC:SortOrder.ASC);
    sortBuilders.add(sb);
  }

  /**
   * Clears both lists together so they stay aligned.
   */
  public void cleanSort() {
    sortColumns.clear();
    sortBuilders.clear();
  }

  /**
   * Lexes the filter through ExpressionTree.ANTLRNoCaseStringStream and runs the parser's filter
   * rule; the returned parser's tree field holds the parsed expression.
   */
  public static SearchFilterParser getSearchFilterParser(String filter) throws Exception {
    // Build the filter expression tree
    CharStream cs = new ExpressionTree.ANTLRNoCaseStringStream(filter);
    SearchFilterLexer lexer = new SearchFilterLexer(cs);
    CommonTokenStream tokens = new CommonTokenStream();

    tokens.setTokenSource(lexer);

    SearchFilterParser parser = new SearchFilterParser(tokens);

    try {
      parser.filter();
    } catch (RecognitionException re) {
      throw new Exception("Error parsing partition filter : " + re);
    }

    // Lexer errors come through errorMsg, which is checked only after parsing finishes.
    if (lexer.errorMsg != null) {
      LOG.error("parser search filter fail : " + lexer.errorMsg);
      throw new Exception("Error parsing partition filter : " + lexer.errorMsg);
    }

    return parser;
  }

  public List<HyperbasePrimitiveColumn> getSearchColumns() {
    return searchColumns;
  }

  public List<HBasePrimitiveColumn> getSortColumns() {
    return sortColumns;
  }

  public QueryBuilder getQueryBuilder() {
    return queryBuilder;
  }

  public List<SortBuilder> getSortBuilders() {
    return sortBuilders;
  }

  /**
   * Parses a sample range filter, builds a STRING column in family f, and prints the generated
   * query to standard error.
   */
  public static void main(String[] args) throws Exception {
    SearchFilterParser parser = SearchPredicateAnalyzer.getSearchFilterParser("range'[2014-05-01 11:19:13.23,2014-05-01 11:19:14.23]'");

    HBasePrimitiveColumn pc = new HBasePrimitiveColumn("PASS_TIME", HBasePrimitiveColumn.Type.STRING, false, false);
    pc.setHBaseColumn("PASS_TIME");
    pc.setHBaseColumnFamily("f");

    HyperbasePrimitiveColumn hpc = new HyperbasePrimitiveColumn(pc);
    QueryBuilder qb = parser.tree.genQueryBuilder(hpc);
    System.err.println(qb);
  }
}
