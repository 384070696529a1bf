/*
 * Turns a Hive filter predicate on an HBase-backed table into scan settings in two calls.
 * analyzePredicate walks the expression tree, takes comparisons between an allowed column and a
 * constant out of the top-level AND chain as IndexSearchCondition objects, and returns the rest as
 * a residual predicate. analyze then takes those conditions, encodes each constant, pushes it into
 * a FilterConstructor, and builds start and stop row keys from the bounds found on consecutive
 * row-key parts, joined by the configured delimiter. The constructor fills the column schema, the
 * UDF and column sets and the row-key part counts that both calls read.
 */
package org.apache.hadoop.hive.hbase.filter.predicate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.hbase.HBaseExprNodeColumnDesc;
import org.apache.hadoop.hive.hbase.HBaseUtils;
import org.apache.hadoop.hive.hbase.HiveHBaseTableInputFormat;
import org.apache.hadoop.hive.hbase.filter.FilterConstructor;
import org.apache.hadoop.hive.hbase.filter.HBaseFilter;
import org.apache.hadoop.hive.hbase.hyperbase.schema.HBasePrimitiveColumn;
import org.apache.hadoop.hive.ql.exec.ExprNodeConstantEvaluator;
import org.apache.hadoop.hive.ql.exec.ExprNodeEvaluator;
import org.apache.hadoop.hive.ql.exec.ExprNodeEvaluatorFactory;
import org.apache.hadoop.hive.ql.exec.FunctionRegistry;
import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.hadoop.hive.ql.index.IndexSearchCondition;
import org.apache.hadoop.hive.ql.lib.DefaultGraphWalker;
import org.apache.hadoop.hive.ql.lib.DefaultRuleDispatcher;
import org.apache.hadoop.hive.ql.lib.Dispatcher;
import org.apache.hadoop.hive.ql.lib.GraphWalker;
import org.apache.hadoop.hive.ql.lib.Node;
import org.apache.hadoop.hive.ql.lib.NodeProcessor;
import org.apache.hadoop.hive.ql.lib.NodeProcessorCtx;
import org.apache.hadoop.hive.ql.lib.Rule;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.plan.ExprNodeColumnDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeConstantDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeFieldDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFBridge;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.util.ReflectionUtils;

public class SecondaryIndexPredicateAnalyzer {

	/**
	 * Receives every condition that analyze resolves to an operator, row-key or not, and builds
	 * the FilterList that analyze returns.
	 */
	private FilterConstructor filterConstructor = null;
	/**
	 * Private copy of the column schema, keyed by column name; analyze looks conditions up here by
	 * the lower-cased column name.
	 */
	private Map<String, HBasePrimitiveColumn> primitiveColumns = null;
	/**
	 * Passed to getConstantValFromObjectInspector and decides how each constant is encoded into
	 * bytes.
	 */
	private boolean isKeyBinary;
	/**
	 * Source of the handler kind, the constant-to-bytes encoding and the key dump used in debug
	 * logs.
	 */
	private HiveHBaseTableInputFormat hhtif = null;
	private Configuration conf = null;
	/**
	 * Bytes placed between row-key parts when start and stop rows are built; for the Hyperbase
	 * storage handler it is empty, so the parts are joined directly.
	 */
	private byte[] rowKeyStructSeperator = null;

	/**
	 * A null hhtif fails at once with a NullPointerException, because the handler kind is read
	 * before anything else.
	 */
	public SecondaryIndexPredicateAnalyzer(
			Map<String, HBasePrimitiveColumn> primitiveColumns,
			HiveHBaseTableInputFormat hhtif, Configuration conf, boolean isKeyBinary) {
		// The delimiter is read from the configuration only when the handler is not the Hyperbase
		// one.
		if(!hhtif.isHyperbaseStorageHandler()) {
		  rowKeyStructSeperator = Bytes.toBytes(conf.get(HiveConf.ConfVars.HYPERBASE_ROWKEY_DELIM.toString()));
		} else {
		  rowKeyStructSeperator = new byte[0];
		}
		
		// Both sets must exist before initAnalyzer, which adds to them.
		udfNames = new HashSet<String>();
		allowedColumnNames = new HashSet<String>();
		
		initAnalyzer(primitiveColumns.keySet());
		// Runs after the separator is set, because the filter constructor receives the separator
		// at init time.
		initFilterConstructor(primitiveColumns, hhtif, conf);
		
		// The map is copied, but the column objects in it are the same ones handed to the filter
		// constructor.
		this.primitiveColumns = new HashMap<String, HBasePrimitiveColumn>();
		this.primitiveColumns.putAll(primitiveColumns);
		this.isKeyBinary = isKeyBinary;
		this.hhtif = hhtif;
                this.conf = conf;
                
                // Both counts hold the highest row-key offset plus one, the second among
                // fixed-width parts only; for parts at offsets 0 (width 4), 1 (width 0) and 2
                // (width 8), rowKeyNum and rowKeyNumWithFixedWidth are both 3.
                for(HBasePrimitiveColumn hpc : primitiveColumns.values()) {
                  if(hpc.isRowkey()) {
                    if(hpc.getOffset() + 1 > rowKeyNum) {
                      rowKeyNum = hpc.getOffset() + 1;
                    }
                    if(hpc.width() > 0 && hpc.getOffset() + 1 > rowKeyNumWithFixedWidth) {
                      rowKeyNumWithFixedWidth = hpc.getOffset() + 1;
                    }
                  }
                }
	}

	/**
	 * Names of the comparison UDFs whose predicates can be pushed down.
	 */
	protected final Set<String> udfNames;

	/**
	 * Filled from the keys of the column map; analyzeExpr tries a column name in lower, original
	 * and upper case against it and skips the check if the set is null.
	 */
	protected Set<String> allowedColumnNames;

	private static final Log LOG = LogFactory.getLog(SecondaryIndexPredicateAnalyzer.class);

	/**
	 * Registers the supported comparison UDFs and the columns that may be
	 * referenced by pushed-down predicates.
	 */
	private void initAnalyzer(Set<String> columnsSet) {

		// Currently we support only the UDFs below.
		udfNames.add("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqual");
		udfNames
				.add("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqualOrGreaterThan");
		udfNames
				.add("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqualOrLessThan");
		udfNames
				.add("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPLessThan");
		udfNames
				.add("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPGreaterThan");
		// Bridged UDFs are matched by their UDF name rather than their class name, which is why
		// "like" is listed as a plain name here.
		udfNames.add("like");
		udfNames.add("org.apache.hadoop.hive.ql.udf.generic.GenericUDFIn");

		// And the columns we can use

		for (String name : columnsSet) {
			// Names are stored exactly as given, with no case change.
			allowedColumnNames.add(name);
		}
	}

	/**
	 * Needs rowKeyStructSeperator to be set already, since the constructor passes it along here.
	 */
	private void initFilterConstructor(Map<String, HBasePrimitiveColumn> primitiveColumns, HiveHBaseTableInputFormat hhtif, Configuration conf) {
		this.filterConstructor = new FilterConstructor();
		this.filterConstructor.init(primitiveColumns, hhtif, conf, rowKeyStructSeperator);
	}

	/**
	 * Analyzes a predicate.
	 * 
	 * @param predicate
	 *            predicate to be analyzed
	 * 
	 * @param searchConditions
	 *            receives conditions produced by analysis
	 * 
	 * @return residual predicate which could not be translated to
	 *         searchConditions
	 */
	public ExprNodeDesc analyzePredicate(ExprNodeDesc predicate,
			final List<IndexSearchCondition> searchConditions) {

		// No rules are registered, so every node goes to the default processor below.
		Map<Rule, NodeProcessor> opRules = new LinkedHashMap<Rule, NodeProcessor>();
		// Called once for each node, after the node's children; the values the children returned
		// arrive as nodeOutputs.
		NodeProcessor nodeProcessor = new NodeProcessor() {
			@Override
			public Object process(Node nd, Stack<Node> stack,
					NodeProcessorCtx procCtx, Object... nodeOutputs)
					throws SemanticException {

				// We can only push down stuff which appears as part of
				// a pure conjunction: reject OR, CASE, etc.
				for (Node ancestor : stack) {
					// The stack holds the path from the root down to nd, and iteration starts at
					// the root; in (a=1 OR b=2) AND c=3, the node a=1 meets the OR ancestor and
					// comes back unchanged, so the OR stays whole in the residual.
					if (nd == ancestor) {
						break;
					}
					if (!FunctionRegistry.isOpAnd((ExprNodeDesc) ancestor)) {
						return nd;
					}
				}

				return analyzeExpr((ExprNodeDesc) nd, searchConditions,
						nodeOutputs);
			}
		};

		Dispatcher disp = new DefaultRuleDispatcher(nodeProcessor, opRules,
				null);
		// DefaultGraphWalker visits children before their parent, which is what lets analyzeExpr
		// combine the residuals of the two sides of an AND.
		GraphWalker ogw = new DefaultGraphWalker(disp);
		ArrayList<Node> topNodes = new ArrayList<Node>();
		topNodes.add(predicate);
		HashMap<Node, Object> nodeOutput = new HashMap<Node, Object>();
		try {
			// A SemanticException is rethrown unchecked, so callers never see the checked type.
			ogw.startWalking(topNodes, nodeOutput);
		} catch (SemanticException ex) {
			throw new RuntimeException(ex);
		}
		// Null here means the whole predicate became search conditions and nothing is left to
		// evaluate after the scan.
		ExprNodeDesc residualPredicate = (ExprNodeDesc) nodeOutput
				.get(predicate);
		return residualPredicate;
	}

	/**
	 * Analyzes an expression, and either decomposes its into comparisons that
	 * can be passed to the hbase scan object, and/or residual predicates which
	 * need to be evaluated post-hbase
	 * 
	 * @param expr
	 * @param searchConditions
	 * @param nodeOutputs
	 * 
	 * @return residual predicate, or null if the whole expression was
	 *         converted to a search condition
	 */
	private ExprNodeDesc analyzeExpr(ExprNodeDesc expr,
			List<IndexSearchCondition> searchConditions, Object... nodeOutputs) {

		// Columns, constants and field accesses come back as themselves; this is how they reach
		// the parent comparison through nodeOutputs.
		if (!(expr instanceof ExprNodeGenericFuncDesc)) {
			return expr;
		}

		// A null side was fully converted, so only the other side remains; if both sides are null,
		// null is returned and the AND disappears from the residual.
		if (FunctionRegistry.isOpAnd(expr)) {
			assert (nodeOutputs.length == 2);
			ExprNodeDesc residual1 = (ExprNodeDesc) nodeOutputs[0];
			ExprNodeDesc residual2 = (ExprNodeDesc) nodeOutputs[1];
			if (residual1 == null) {
				return residual2;
			}
			if (residual2 == null) {
				return residual1;
			}
			List<ExprNodeDesc> residuals = new ArrayList<ExprNodeDesc>();
			residuals.add(residual1);
			residuals.add(residual2);
			// Both sides left residuals, so a new boolean AND of just those two is built.
			return new ExprNodeGenericFuncDesc(TypeInfoFactory.booleanTypeInfo,
					FunctionRegistry.getGenericUDFForAnd(), residuals);
		}

		// Try to decompose the predicate into a searchCondition that we can
		// hand to the hbase storage handler.

		ExprNodeGenericFuncDesc funcDesc = ((ExprNodeGenericFuncDesc) expr);
		String udfName;

		// Bridged legacy UDFs report a UDF name; any other UDF is identified by its class name.
		if (funcDesc.getGenericUDF() instanceof GenericUDFBridge) {
			GenericUDFBridge func = (GenericUDFBridge) funcDesc.getGenericUDF();
			udfName = func.getUdfName();
		} else {
			udfName = funcDesc.getGenericUDF().getClass().getName();
		}
		if (!udfNames.contains(udfName)) {
			return expr;
		}
		// An IN list with a non-constant member cannot become a fixed value set, so it stays in
		// the residual.
		if ("org.apache.hadoop.hive.ql.udf.generic.GenericUDFIn".equals(udfName)) {
			// Index 0 is the tested value, so only the list members from index 1 on are checked.
			for (int i = 1; i < funcDesc.getChildren().size(); i++) {
				if (!(funcDesc.getChildren().get(i) instanceof ExprNodeConstantDesc)) {
					return expr;
				}
			}
		}

		// Only the first two child results are read; for IN this is the tested value and the first
		// list member, and analyze reads the full list from the original expression later.
		ExprNodeDesc child1 = extractConstant((ExprNodeDesc) nodeOutputs[0]);
		ExprNodeDesc child2 = extractConstant((ExprNodeDesc) nodeOutputs[1]);
		ExprNodeColumnDesc columnDesc = null;
		ExprNodeConstantDesc constantDesc = null;
		// The column may appear on either side; which side held the constant is worked out again
		// in analyze from the original expression.
		if (child1 instanceof ExprNodeColumnDesc && child2 instanceof ExprNodeConstantDesc) {
				columnDesc = (ExprNodeColumnDesc) child1;
				constantDesc = (ExprNodeConstantDesc) child2;
		} else if (child2 instanceof ExprNodeColumnDesc && child1 instanceof ExprNodeConstantDesc) {
				columnDesc = (ExprNodeColumnDesc) child2;
				constantDesc = (ExprNodeConstantDesc) child1;
		} else if (child1 instanceof ExprNodeFieldDesc && child2 instanceof ExprNodeConstantDesc) {
			 // A struct field access is treated as a column whose name is the field expression's
			 // string form, so the allowed set and the schema must contain that exact text.
			 columnDesc = translateToColumnDesc((ExprNodeFieldDesc)child1);
			 constantDesc = (ExprNodeConstantDesc)child2;
		} else if (child2 instanceof ExprNodeFieldDesc && child1 instanceof ExprNodeConstantDesc) {
			 columnDesc = translateToColumnDesc((ExprNodeFieldDesc)child2);
			 constantDesc = (ExprNodeConstantDesc)child1;
		} else {
			// Fallback for extract_json(column, 'path') compared with a constant; if both children
			// are functions, the second one is the one checked.
			ExprNodeGenericFuncDesc function = null;
			ExprNodeConstantDesc constant = null;
			if (child1 instanceof ExprNodeGenericFuncDesc) {
				function = (ExprNodeGenericFuncDesc) child1;
			}
			if (child2 instanceof ExprNodeGenericFuncDesc) {
				function = (ExprNodeGenericFuncDesc) child2;
			}
			if (child1 instanceof ExprNodeConstantDesc) {
				constant = (ExprNodeConstantDesc) child1;
			}
			if (child2 instanceof ExprNodeConstantDesc) {
				constant = (ExprNodeConstantDesc) child2;
			}
			if (function != null && constant != null && function.getGenericUDF().getUdfName().equals("extract_json")) {
			  List<ExprNodeDesc> bsonChildren = function.getChildren();
			  if(bsonChildren.size() == 2 && bsonChildren.get(0) instanceof ExprNodeColumnDesc && bsonChildren.get(1) instanceof ExprNodeConstantDesc){
			    HBaseExprNodeColumnDesc bsonColumnDesc = new HBaseExprNodeColumnDesc((ExprNodeColumnDesc)bsonChildren.get(0));
			    ExprNodeConstantDesc bsonPath = (ExprNodeConstantDesc) bsonChildren.get(1);
			    // A path that is not a String leaves columnDesc null, so the expression stays in
			    // the residual.
			    if(bsonPath.getValue() instanceof String) {
			      bsonColumnDesc.setBsonPath((String)bsonPath.getValue());			      
			      columnDesc = bsonColumnDesc;
			      constantDesc = constant;
			    }
			  }
			}
		}

		// Comparisons between two columns, or whose operands matched none of the shapes above, are
		// not pushed down.
		if (columnDesc == null) {
			return expr;
		}

		if (allowedColumnNames != null) {
			boolean isAllowed = true;
			// Three spellings are tried, so a column stored under a lower-case or upper-case key
			// still matches mixed-case input.
			if (allowedColumnNames.contains(columnDesc.getColumn().toLowerCase())) {
				isAllowed = true;
			} else if (allowedColumnNames.contains(columnDesc.getColumn())) {
				isAllowed = true;
			} else if (allowedColumnNames.contains(columnDesc.getColumn().toUpperCase())) {
				isAllowed = true;
			} else {
				isAllowed = false;
			}
			if (!isAllowed) {
				return expr;
			}
		}
		
		// The original expression is kept in the condition, because analyze reads it again to find
		// IN members and which side holds the constant.
		IndexSearchCondition sc = new IndexSearchCondition(columnDesc, udfName,
				constantDesc, expr);
		searchConditions.add(sc);

		// we converted the expression to a search condition, so
		// remove it from the residual predicate
		return null;
	}
	
	/**
	 * Table alias is empty and both flags are false; the type is taken from the expression the
	 * field is read from.
	 */
	private ExprNodeColumnDesc translateToColumnDesc(ExprNodeFieldDesc field) {
	  // Try to get origin ExprNodeColumnDesc
	  return new ExprNodeColumnDesc(field.getDesc().getTypeInfo(), field.getExprString(), "", false, false);
	}

	/**
	 * extract constant from expr
	 */
	protected ExprNodeDesc extractConstant(ExprNodeDesc expr) {
		// Anything that is not a function call is returned as is; a function call is replaced by
		// its folded constant when folding succeeds.
		if (!(expr instanceof ExprNodeGenericFuncDesc)) {
			return expr;
		}
		ExprNodeConstantDesc folded = foldConstant((ExprNodeGenericFuncDesc) expr);
		return folded == null ? expr : folded;
	}

	/**
	 * fold the expr
	 */
	private ExprNodeConstantDesc foldConstant(ExprNodeGenericFuncDesc func) {
		// Returns null whenever the call cannot be folded, and the caller then keeps the original
		// expression.
		GenericUDF udf = func.getGenericUDF();
		// Folding at planning time is only valid for deterministic, stateless functions, whose
		// result cannot change between rows.
		if (!FunctionRegistry.isDeterministic(udf)
				|| FunctionRegistry.isStateful(udf)) {
			return null;
		}
		try {
			if (udf instanceof GenericUDFBridge) {
				GenericUDFBridge bridge = (GenericUDFBridge) udf;
				// A bridged UDF's requirements can only be read from an instance of its wrapped
				// class, so one is created just for this check.
				UDF internal = (UDF) ReflectionUtils.newInstance(
						bridge.getUdfClass(), null);
				if ((internal.getRequiredFiles() != null)
						|| (internal.getRequiredJars() != null)) {
					return null;
				}
			} else {
				if ((udf.getRequiredFiles() != null)
						|| (udf.getRequiredJars() != null)) {
					return null;
				}
			}
			// Every argument must be a constant or itself foldable; a single column reference
			// anywhere in the tree makes the whole call unfoldable.
			for (ExprNodeDesc child : func.getChildren()) {
				if (child instanceof ExprNodeConstantDesc) {
					continue;
				}
				if (child instanceof ExprNodeGenericFuncDesc
						&& foldConstant((ExprNodeGenericFuncDesc) child) != null) {
					continue;
				}
				return null;
			}
			// Evaluated with no input row, which works only because the check above ruled out
			// column references.
			ExprNodeEvaluator evaluator = ExprNodeEvaluatorFactory.get(func);
			ObjectInspector output = evaluator.initialize(null);
			Object constant = evaluator.evaluate(null);
			// Converted to a standard Java object so that the constant descriptor holds a plain
			// value rather than a Hive writable.
			Object java = ObjectInspectorUtils.copyToStandardJavaObject(
					constant, output);

			return new ExprNodeConstantDesc(java);
		} catch (Exception e) {
			return null;
		}
	}

	  /**
	   * Holds the Scan attributes that each SecondaryIndexPredicateAnalyzer analyze
	   * method needs to return. For example, start and stop rows,
	   * the filter list, and so on. You can add more facets as needed.
	   */
	  public static class AnalyzedScanAttributes {
	    /**
	     * An empty array for either row means the scan is open on that side.
	     */
	    private byte[] startRow;
	    private byte[] stopRow;
	    private FilterList filterList;

	    public AnalyzedScanAttributes(byte[] startRow,
					  byte[] stopRow, FilterList filterList) {
	      this.startRow = startRow;
	      this.stopRow = stopRow;
	      this.filterList = filterList;
	    }

	    public Pair<byte[], byte[]> getStartStopRow() {
	      return new Pair<byte[], byte[]>(startRow, stopRow);
	    }

	    public FilterList getFilterList() {
	      return filterList;
	    }
	  }
	  /**
	   * Highest row-key offset plus one, set in the constructor.
	   */
	  private int rowKeyNum = 0;
	  /**
	   * Highest fixed-width row-key offset plus one; past it, analyze lets only equality prefixes
	   * extend the key.
	   */
	  private int rowKeyNumWithFixedWidth = 0;
	  /**
	   * Perform an analysis of SearchConditions and return the scan attributes
	   * (start row, stop row and filters) derived from them
	   * @param searchConditions The conditions used in the query
	   * @return the scan attributes that take into account the search conditions
	   * @throws IOException
	   */
	  @SuppressWarnings("null")
	public AnalyzedScanAttributes analyze(List<IndexSearchCondition> searchConditions)
	    throws IOException {
	    // Both start out empty, which leaves the scan open on both sides unless key bounds are
	    // found.
	    byte [] startRow = HConstants.EMPTY_START_ROW;
	    byte [] stopRow = HConstants.EMPTY_END_ROW;
	    // Maps a row-key part offset to its (lower, upper) bound bytes; an empty array on a side
	    // means no bound on that side.
	    HashMap<Integer, Pair<byte[], byte[]>> rowkeyValueMap = new HashMap<Integer, Pair<byte[], byte[]>>();
	    
	    for (IndexSearchCondition sc: searchConditions) {
	    	// Lookup is by lower-case name only, unlike the three spellings accepted in
	    	// analyzeExpr.
	    	HBasePrimitiveColumn pc = primitiveColumns.get(sc.getColumnDesc().getColumn().toLowerCase());
	      if (pc == null) {
	        LOG.debug("Cannot find primitive column schema " + sc);
	        continue;
	      }
	      
	      if (pc.getType() == HBasePrimitiveColumn.Type.BINARY && sc.getColumnDesc() instanceof HBaseExprNodeColumnDesc &&
	    		  ((HBaseExprNodeColumnDesc)sc.getColumnDesc()).getBsonPath() != null) {
	        // The path is stored on the schema object itself, so it stays set in primitiveColumns
	        // after this call.
	        pc.setBsonPath(((HBaseExprNodeColumnDesc)sc.getColumnDesc()).getBsonPath());
	      }
	      
	      LOG.debug("Search Condition: " + sc + " Column Schema: " + pc);
	      
	      ExprNodeConstantEvaluator eval = new ExprNodeConstantEvaluator(sc.getConstantDesc());
	      PrimitiveObjectInspector objInspector;
	      Object writable;

	      try{		
	        // A non-primitive constant fails the cast to PrimitiveObjectInspector, which becomes
	        // the IOException below.
	        objInspector = (PrimitiveObjectInspector)eval.initialize(null);
	        writable = eval.evaluate(null);
	      } catch (ClassCastException cce) {
	        throw new IOException("Currently only primitve types are supported. Found: " +
	                              sc.getConstantDesc().getTypeString());
	      } catch (HiveException e) {
	        throw new IOException(e);
	      }
	      
	      // Encoding depends on isKeyBinary and on whether the column is part of the row key.
	      byte[] constantVal = hhtif.getConstantValFromObjectInspector(writable, objInspector, isKeyBinary, pc.isRowkey(), pc);
	      
	      String comparsionOpStr = sc.getComparisonOp();
	      HBaseFilter.OperatorObject comparsionOp = null;
	      // Each supported comparison class maps to one filter operator; a condition whose name
	      // matches none of them is skipped further down.
	      if ("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqual".equals(comparsionOpStr)){
	        comparsionOp = new HBaseFilter.OperatorObject(HBaseFilter.Operator.Equal);
	      } else if("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPLessThan".equals(comparsionOpStr)) {
	        comparsionOp = new HBaseFilter.OperatorObject(HBaseFilter.Operator.Less);
	      } else if("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPGreaterThan".equals(comparsionOpStr)){
	        comparsionOp = new HBaseFilter.OperatorObject(HBaseFilter.Operator.More);
	      } else if("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqualOrGreaterThan".equals(comparsionOpStr)){
	        comparsionOp = new HBaseFilter.OperatorObject(HBaseFilter.Operator.MoreEqual);
	      } else if("org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqualOrLessThan".equals(comparsionOpStr)){
	        comparsionOp = new HBaseFilter.OperatorObject(HBaseFilter.Operator.LessEqual);
	      } else if("like".equalsIgnoreCase(comparsionOpStr)){
	    	  // The pattern passed on is the constant's string form.
	    	  comparsionOp = HBaseFilter.OperatorObject.newLikeOperator(sc.getConstantDesc().getValue().toString());
	      } else if("like-in".equalsIgnoreCase(comparsionOpStr)){
	    	  // Collects the constant members after the tested value and ignores the rest.
	    	  ExprNodeGenericFuncDesc desc = (ExprNodeGenericFuncDesc) sc.getComparisonExpr();  
	    	  ArrayList<Object> list = new ArrayList<Object>();
	    		List<ExprNodeDesc> children = desc.getChildren();
	    		for(int i = 1; i < children.size(); i++){
	    			if(children.get(i) instanceof ExprNodeConstantDesc){
	    				list.add(((ExprNodeConstantDesc)children.get(i)).getValue());
	    			}
	    			
	    		}
	    	  comparsionOp = HBaseFilter.OperatorObject.newLikeInOperator(list);
	      } else if("org.apache.hadoop.hive.ql.udf.generic.GenericUDFIn".equalsIgnoreCase(comparsionOpStr)){
	          boolean hasUnknownValue = false;
	    	  ExprNodeGenericFuncDesc desc = (ExprNodeGenericFuncDesc) sc.getComparisonExpr();  
	    	  ArrayList<Object> list = new ArrayList<Object>();
	    	  List<ExprNodeDesc> children = desc.getChildren();
	    	  for(int i = 1; i < children.size(); i++){
	    		  // An IN list with any non-constant member is skipped as a whole, since it cannot
	    		  // become a fixed value set; analyzeExpr left it in the residual.
	    		  if(!(children.get(i) instanceof ExprNodeConstantDesc)) {
	    			  hasUnknownValue = true;
	    			  break;
	    		  }
	    		  list.add(((ExprNodeConstantDesc)children.get(i)).getValue());
	    	  }
		      if(hasUnknownValue) {
		    	  continue;
		      }
	    	  // The whole list becomes one IN operator on the column's filter.
	    	  comparsionOp = HBaseFilter.OperatorObject.newInOperator(list);
	      } else {
	    	  // An unrecognised comparison contributes neither key bounds nor filters.
	    	  continue;
	      }
	      
              // A constant on the left side means the comparison must be mirrored
              List<ExprNodeDesc> children = sc.getComparisonExpr().getChildren();
              boolean reverse = false;
              if (children.size() > 0){
                // A first child that is or folds to a constant is on the left, so the operator is
                // mirrored, before it sets the key bounds and the filters.
                reverse = extractConstant(children.get(0)) instanceof ExprNodeConstantDesc;
              }
              // Mirroring keeps the meaning of the comparison; 5 > col is parsed as More and
              // becomes Less, so it reads as col < 5. Equal, like and IN are left unchanged.
              if (reverse) {
                switch (comparsionOp.getOperator()) {
                case Less:
                  comparsionOp.setOperator(HBaseFilter.Operator.More);
                  break;
                case LessEqual:
                  comparsionOp.setOperator(HBaseFilter.Operator.MoreEqual);
                  break;
                case More:
                  comparsionOp.setOperator(HBaseFilter.Operator.Less);
                  break;
                case MoreEqual:
                  comparsionOp.setOperator(HBaseFilter.Operator.LessEqual);
                  break;
                default:
                  break;
                }
              }
	      LOG.debug("Delimiter : "+Bytes.toStringBinary(rowKeyStructSeperator));
	      LOG.debug("Delimiter : "+Bytes.toString(rowKeyStructSeperator));
	      // Only row-key parts feed the start and stop bounds; every condition still reaches the
	      // filter constructor below.
	      if(pc.isRowkey()){
	    	  Pair<byte[], byte[]> oldValues = rowkeyValueMap.get(pc.getOffset());
	    	  if(oldValues == null){
	    		  oldValues = new Pair<byte[], byte[]>(HConstants.EMPTY_START_ROW, HConstants.EMPTY_END_ROW);
	    	  }
	    	  // An equality stores the same array as both bounds; the loop below relies on that
	    	  // identity to recognise an equal value.
	    	  if(comparsionOp.getOperator() == HBaseFilter.Operator.Equal && constantVal != null && constantVal.length != 0){
	    		  rowkeyValueMap.put(pc.getOffset(), new Pair<byte[], byte[]>(constantVal, constantVal));
	    	  }
	    	  // A lower bound keeps any upper bound already stored for this part, and a later
	    	  // lower bound on the same part replaces an earlier one.
	    	  if((comparsionOp.getOperator() == HBaseFilter.Operator.More || comparsionOp.getOperator() == HBaseFilter.Operator.MoreEqual)&& constantVal != null && constantVal.length != 0){
	    		  rowkeyValueMap.put(pc.getOffset(), new Pair<byte[], byte[]>(constantVal, oldValues.getSecond()));
	    	  }
	    	  
	    	  // An upper bound keeps any lower bound already stored for this part; empty or null
	    	  // constants are never stored.
	    	  if((comparsionOp.getOperator() == HBaseFilter.Operator.Less || comparsionOp.getOperator() == HBaseFilter.Operator.LessEqual) && constantVal != null && constantVal.length != 0){
	    		  rowkeyValueMap.put(pc.getOffset(), new Pair<byte[], byte[]>(oldValues.getFirst(),constantVal ));
	    	  }
	      }
	      
	      // The raw constant, not the encoded bytes, is passed on, together with the possibly
	      // mirrored operator.
	      filterConstructor.pushValue(pc, (Comparable) sc.getConstantDesc().getValue(), comparsionOp, hhtif);
	    }
	    
	    // Offset of the last part appended to startRow and to stopRow; -1 means no part yet, so
	    // part 0 is the only one that can start each row.
	    int startIndex = -1;
	    int stopIndex = -1;
	    int index = 0;
	    boolean genFilterFinish = false;
	    // Ends at the first offset missing from rowkeyValueMap, so with finitely many entries the
	    // loop always returns.
	    while(true){
	     //Start Row Key check
	      if(rowkeyValueMap.containsKey(index)) {	    	  
                Pair<byte[], byte[]> constantVal = rowkeyValueMap.get(index);
                
                // Compared by reference, not content, so only a pair stored by an equality counts
                // as equal.
                boolean isEqualValue = constantVal.getFirst() == constantVal.getSecond();
                // A non-equal bound past the fixed-width key parts ends key building, and so does
                // the part after one, since later parts cannot extend a contiguous prefix after a
                // range whose part is not of fixed width.
                Pair<byte[], byte[]> lastVal = rowkeyValueMap.get(index - 1);
                // At index 0 the first test is false and lastVal is never read; for a larger index
                // the previous offset was in the map, or the loop would have ended, so lastVal is
                // not null.
                if(index > this.rowKeyNumWithFixedWidth && (!isEqualValue || lastVal.getFirst() != lastVal.getSecond())){
                	genFilterFinish = true;
                } else {
                	// A part extends the start row only if every earlier part did too; once a part
                	// has no lower bound, later parts cannot be added to the start row.
                	if(startIndex == index - 1 && constantVal.getFirst().length != 0){
                		if(index == 0){
                			startRow = constantVal.getFirst();
                		}else{
                			// With a = 'x' and b >= 'm' and delimiter '|', the start row becomes
                			// x|m while the stop row stays x, because b has no upper bound.
                			startRow = Bytes.add(startRow, rowKeyStructSeperator, constantVal.getFirst());                					
                		}
                		startIndex = index;
                	}
                
                	// Same contiguity rule for the stop row, using the upper bounds.
                	if(stopIndex == index - 1 && constantVal.getSecond().length != 0 ){
                		if(index == 0){
                			stopRow = constantVal.getSecond();
                		}else{
                			stopRow = Bytes.add(stopRow, rowKeyStructSeperator, constantVal.getSecond());                					
                		}
                		stopIndex = index;
                	}
                }
	      }else{
	       genFilterFinish = true;
	      }
	     
	      if(genFilterFinish){
	    	  // At index 0 no part was used, so both rows stay empty and the scan relies on the
	    	  // filters alone.
	    	  if(index > 0){
	    		  int lastIndex = (index - 1);
	    		  // Appends the delimiter only when the last covered part is not the final key
	    		  // part and falls within the fixed-width parts, so the prefix stops at a part
	    		  // boundary; an empty row stays empty, open on its side.
	    		  if(lastIndex < this.rowKeyNum - 1 && lastIndex < this.rowKeyNumWithFixedWidth){
	    			  // With two key parts and only a = 'x', the last covered part is 0, so both
	    			  // rows become x| before the stop row is passed through getNextBA.
	    			  startRow = startRow.length == 0 ? startRow : Bytes.add(startRow, rowKeyStructSeperator);
	    			  stopRow = stopRow.length == 0 ? stopRow : Bytes.add(stopRow, rowKeyStructSeperator);
	    		  }
	    		  if(stopRow.length != 0){
	    			  // Only a non-empty stop row is adjusted; an empty one keeps the scan open at
	    			  // the end.
	    			  stopRow = HBaseUtils.getNextBA(stopRow);
	    		  }
	    	  }
	    		  
	    	  // Inverted bounds are only logged; the attributes are still returned as built.
	    	  if (startRow !=null && startRow.length != 0 &&stopRow != null && stopRow.length != 0 && Bytes.compareTo(startRow, stopRow) >= 0) {
	    		  LOG.error("Start row is larger than end row, please check log");
	    	  }
	    	  
	    	  if (LOG.isDebugEnabled()) {
	    		  if(startRow !=null && startRow.length != 0){
	    			  LOG.debug("Start row bytes: \"" + hhtif.dumpKeyBytesAsString(startRow, primitiveColumns.values()) + "\"");
	    		  }else{
	    			  LOG.debug("Start row is empty.");
	    		  }
	    		  if(stopRow != null && stopRow.length != 0){
	    			  LOG.debug("Stop row bytes:  \"" + hhtif.dumpKeyBytesAsString(stopRow, primitiveColumns.values()) + "\"");
	    		  }else{
	    			  LOG.debug("Stop row is empty.");
	    		  }	
	    		  
	    		  if(startRow != null && stopRow != null && startRow.length != 0 && stopRow.length != 0){
	    			  LOG.debug("Filter constructor: " + filterConstructor + " Start Row : " + Bytes.toString(startRow) + " Stop Row : " + Bytes.toString(stopRow));
	    		  }else{
	    			  LOG.debug("Filter constructor: " + filterConstructor);
	    		  }
	    	  }
	    	  // A FilterList built with no operator argument requires every filter to pass.
	    	  FilterList filterList = new FilterList();
			  filterConstructor.genFilters(filterList);
			  
			  if (LOG.isDebugEnabled()){
				  for(Filter filter : filterList.getFilters()){
					  LOG.debug("Filter: " + filter);
				  }
			  }
			  
			  // The filters come from every resolved condition, while the start and stop rows come
			  // only from the row-key bounds handled in the loop.
			  return new AnalyzedScanAttributes(startRow, stopRow, filterList);
	      }
	      
	      index++;
	    }
	    
	}

}
