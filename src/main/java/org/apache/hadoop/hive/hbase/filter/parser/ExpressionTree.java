/*
 * Builds a binary tree of search conditions from a postfix sequence of calls, then turns it into
 * an Elasticsearch query. addLeafNode pushes leaves onto nodeStack. addIntermediateNode pops two
 * nodes, joins them with AND or OR, pushes the result and makes it the new root. genQueryBuilder
 * walks the tree from root: inner nodes become bool queries, and each LeafNode becomes a term,
 * prefix, wildcard, regexp, range, terms or match query on the field that Mapping.getFieldName
 * derives from the column. The value string is parsed according to the column's primitive type.
 * ANTLRNoCaseStringStream upper-cases lookahead characters so a lexer reading it sees input
 * regardless of case.
 */
package org.apache.hadoop.hive.hbase.filter.parser;

import java.util.Stack;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;
import org.apache.hadoop.hive.hbase.filter.predicate.SearchPredicateAnalyzer.HyperbasePrimitiveColumn;
import org.apache.hadoop.hive.hbase.hyperbase.schema.HBasePrimitiveColumn;
import org.apache.hadoop.hive.hbase.hyperbase.schema.HBasePrimitiveColumn.Type;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;

public class ExpressionTree {

	public enum LogicalOperator {
		AND, OR
	}

	public enum Operator {
		TERM("TERM"), 
		PREFIX("PREFIX"), 
		WILDCARD("WILDCARD"), 
		LESSTHAN("<"),
		LESSTHANEQ("<="), 
		GREATERTHAN(">"), 
		GREATERTHANEQ(">="), 
		RANGE("RANGE"),
		REGEXP("REGEXP"),
		IN("IN"), 
		MATCH("MATCH");

		private String op;

		private Operator(String op) {
			this.op = op;
		}

		public String getOp() {
			return op;
		}
		
		/**
		 * Matches on the op string, not the enum name, so "<=" gives LESSTHANEQ while "LESSTHANEQ"
		 * matches nothing. The comparison is case-sensitive. An unknown string throws
		 * java.lang.Error rather than SearchConditionParserException, so callers catching only the
		 * checked exception will not catch it.
		 */
		public static Operator fromString(String inputOperator) {
		    for (Operator op : values()) {
		        if (op.getOp().equals(inputOperator)) {
		            return op;
		        }
		    }
		    throw new Error("Invalid value " + inputOperator + " for " + Operator.class.getSimpleName());
		}
	}

	/**
	 * Inner node of the tree. The no-argument constructor leaves lhs, andOr and rhs null; LeafNode
	 * relies on it and overrides genQueryBuilder, so the null fields are never read for leaves.
	 */
	public static class TreeNode {
		private TreeNode lhs;
		private LogicalOperator andOr;
		private TreeNode rhs;

		public TreeNode() {
		}

		public TreeNode(TreeNode lhs, LogicalOperator andOr, TreeNode rhs) {

			this.lhs = lhs;
			this.andOr = andOr;
			this.rhs = rhs;
		}

		public TreeNode getLhs() {
			return lhs;
		}

		public LogicalOperator getAndOr() {
			return andOr;
		}

		public TreeNode getRhs() {
			return rhs;
		}

		/**
		 * Recurses into both children before adding them. AND puts both sub-queries in must
		 * clauses and OR puts both in should clauses, so a tree ((A AND B) OR C) yields
		 * bool{should:[bool{must:[A,B]}, C]}. A null andOr makes the switch throw
		 * NullPointerException, so the default branch is reached only for a non-null constant
		 * other than AND and OR.
		 */
		public QueryBuilder genQueryBuilder(HyperbasePrimitiveColumn pc) throws SearchConditionParserException {
			BoolQueryBuilder qb = QueryBuilders.boolQuery();
			
			switch(andOr) {
			case AND:
				qb.must(lhs.genQueryBuilder(pc));
				qb.must(rhs.genQueryBuilder(pc));
				break;
			case OR:
				qb.should(lhs.genQueryBuilder(pc));
				qb.should(rhs.genQueryBuilder(pc));
				break;
			default:
				throw new SearchConditionParserException("wrong LogicalOperator " + andOr);
			}
			return qb;
		}
	}

	/**
	 * Has no constructor, so the caller must assign the public operator and value fields before
	 * genQueryBuilder. A null operator makes the switch throw NullPointerException.
	 */
	public static class LeafNode extends TreeNode {

		public Operator operator;
		public String value;

		public Operator getOperator() {
			return operator;
		}

		public String getValue() {
			return value;
		}
		
		@Override
		public QueryBuilder genQueryBuilder(HyperbasePrimitiveColumn hpc) throws SearchConditionParserException {
			// Only the MATCH branch uses this local; the other branches fetch the column again
			// inside their helpers.
			HBasePrimitiveColumn pc = hpc.getHBasePrimitiveColumn();
			switch(operator) {
			case TERM:
				return genTermBuilder(hpc, value);
			case PREFIX:
				return genPrefixBuilder(hpc, value);
			case WILDCARD:
				return genWildcardBuilder(hpc, value);
			case REGEXP:
				return genRegexpBuilder(hpc, value);
			case LESSTHAN:
				return genLessRangeBuilder(hpc, value);
			case LESSTHANEQ:
				return genLessEqRangeBuilder(hpc, value);
			case GREATERTHAN:
				return genGreaterRangeBuilder(hpc, value);
			case GREATERTHANEQ:
				return genGreaterEqRangeBuilder(hpc, value);
			case RANGE:
				return genRangeBuilder(hpc, value);
			case IN:
				return genInBuilder(hpc, value);
			// MATCH passes the raw string with no type check, unlike the other operators, which
			// parse the value per column type.
			case MATCH:
			    return QueryBuilders.matchQuery(Mapping.getFieldName(pc.getHBaseColumnFamily(), 
			                                                         pc.getHBaseColumn(), 
			                                                         hpc.getBsonPath()), value);
			default:
				throw new SearchConditionParserException("wrong Operator " + operator);
			}
		}
		
		/**
		 * generate a in-condition query builder. The format of value is "aaa,bbb,ccc...".
		 */
		private QueryBuilder genInBuilder(HyperbasePrimitiveColumn hpc, String value) throws SearchConditionParserException {
			// String.split drops trailing empty strings, so "a,b," gives ["a","b"] and "" gives
			// [""] (length 1). The length-zero check therefore fires only for values made of
			// commas alone, such as ",,". Items are not trimmed, so "1, 2" on a BIGINT column
			// fails because " 2" is not a valid long.
			String[] values = value.split(",");
			
			if (values.length == 0) {
				throw new SearchConditionParserException("Invalid in expression : " + value);
			}
			
			HBasePrimitiveColumn pc = hpc.getHBasePrimitiveColumn();
			// There are no DATE or TIMESTAMP cases here, unlike in the term and range builders, so
			// an IN condition on those types falls to the default branch and throws.
			switch(pc.getType()) {
			case STRING:
				return QueryBuilders.termsQuery(Mapping.getFieldName(pc.getHBaseColumnFamily(), pc.getHBaseColumn(), hpc.getBsonPath()), 
				                                values);
			case BIGINT:
				// A malformed item throws the unchecked NumberFormatException, not
				// SearchConditionParserException. The same holds for every numeric parse in this
				// class.
				Long[] lvalues = new Long[values.length];
				for(int i=0;i<values.length;i++) {
					lvalues[i] = Long.parseLong(values[i]);
				}
				return QueryBuilders.termsQuery(Mapping.getFieldName(pc.getHBaseColumnFamily(), pc.getHBaseColumn(), hpc.getBsonPath()), 
				                                lvalues);
			case INT:
				Integer[] ivalues = new Integer[values.length];
				for(int i=0;i<values.length;i++) {
					ivalues[i] = Integer.parseInt(values[i]);
				}
				return QueryBuilders.termsQuery(Mapping.getFieldName(pc.getHBaseColumnFamily(), pc.getHBaseColumn(), hpc.getBsonPath()), 
				                                ivalues);
			case SMALLINT:
				Short[] svalues = new Short[values.length];
				for(int i=0;i<values.length;i++) {
					svalues[i] = Short.parseShort(values[i]);
				}
				return QueryBuilders.termsQuery(Mapping.getFieldName(pc.getHBaseColumnFamily(), pc.getHBaseColumn(), hpc.getBsonPath()), 
				                                svalues);
			case DOUBLE:
				Double[] dvalues = new Double[values.length];
				for(int i=0;i<values.length;i++) {
					dvalues[i] = Double.parseDouble(values[i]);
				}
				return QueryBuilders.termsQuery(Mapping.getFieldName(pc.getHBaseColumnFamily(), pc.getHBaseColumn(), hpc.getBsonPath()), 
				                                dvalues);
			case FLOAT:
				Float[] fvalues = new Float[values.length];
				for(int i=0;i<values.length;i++) {
					fvalues[i] = Float.parseFloat(values[i]);
				}
				return QueryBuilders.termsQuery(Mapping.getFieldName(pc.getHBaseColumnFamily(), pc.getHBaseColumn(), hpc.getBsonPath()), 
				                                fvalues);
			default:
				throw new SearchConditionParserException("in condition not support for type " + pc.getType());
			}
		}

		private QueryBuilder genTermBuilder(HyperbasePrimitiveColumn hpc, String value) throws SearchConditionParserException {
			HBasePrimitiveColumn pc = hpc.getHBasePrimitiveColumn();
			
			// DATE values go through as the raw string, while TIMESTAMP values must parse as a
			// decimal long, just like BIGINT.
			switch(pc.getType()) {
			case STRING:
			case DATE:
				return QueryBuilders.termQuery(Mapping.getFieldName(pc.getHBaseColumnFamily(), pc.getHBaseColumn(), hpc.getBsonPath()), 
				                               value);
			case BIGINT:
			case TIMESTAMP:
				return QueryBuilders.termQuery(Mapping.getFieldName(pc.getHBaseColumnFamily(), pc.getHBaseColumn(), hpc.getBsonPath()), 
				                               Long.parseLong(value));
			case INT:
				return QueryBuilders.termQuery(Mapping.getFieldName(pc.getHBaseColumnFamily(), pc.getHBaseColumn(), hpc.getBsonPath()), 
				                               Integer.parseInt(value));
			case SMALLINT:
				return QueryBuilders.termQuery(Mapping.getFieldName(pc.getHBaseColumnFamily(), pc.getHBaseColumn(), hpc.getBsonPath()), 
				                               Short.parseShort(value));
			case DOUBLE:
				return QueryBuilders.termQuery(Mapping.getFieldName(pc.getHBaseColumnFamily(), pc.getHBaseColumn(), hpc.getBsonPath()), 
				                               Double.parseDouble(value));
			case FLOAT:
				return QueryBuilders.termQuery(Mapping.getFieldName(pc.getHBaseColumnFamily(), pc.getHBaseColumn(), hpc.getBsonPath()), 
				                               Float.parseFloat(value));
			default:
				throw new SearchConditionParserException("term condition not support for type " + pc.getType());
			}
		}
		
		private QueryBuilder genPrefixBuilder(HyperbasePrimitiveColumn hpc, String value) throws SearchConditionParserException {
			HBasePrimitiveColumn pc = hpc.getHBasePrimitiveColumn();
			// Prefix, wildcard and regexp conditions all accept only STRING columns and pass the
			// value through unchanged.
			if (pc.getType() != Type.STRING) {
				throw new SearchConditionParserException("prefix condition only support string type.");
			} else {
				return QueryBuilders.prefixQuery(Mapping.getFieldName(pc.getHBaseColumnFamily(), pc.getHBaseColumn(), hpc.getBsonPath()), 
				                                 value);
			}
		}
		
		private QueryBuilder genWildcardBuilder(HyperbasePrimitiveColumn hpc, String value) throws SearchConditionParserException {
			HBasePrimitiveColumn pc = hpc.getHBasePrimitiveColumn();
			if (pc.getType() != Type.STRING) {
				throw new SearchConditionParserException("wildcard condition only support string type.");
			} else {
				return QueryBuilders.wildcardQuery(Mapping.getFieldName(pc.getHBaseColumnFamily(), pc.getHBaseColumn(), hpc.getBsonPath()), 
				                                   value);
			}
		}
		
		private QueryBuilder genRegexpBuilder(HyperbasePrimitiveColumn hpc, String value) throws SearchConditionParserException {
			HBasePrimitiveColumn pc = hpc.getHBasePrimitiveColumn();
			if (pc.getType() != Type.STRING) {
				throw new SearchConditionParserException("regexp condition only support string type.");
			} else {
				return QueryBuilders.regexpQuery(Mapping.getFieldName(pc.getHBaseColumnFamily(), pc.getHBaseColumn(), hpc.getBsonPath()),	
				                                 value);
			}
		}
		
		/**
		 * Sets only the upper bound, which is exclusive, and leaves the lower side open. Values
		 * are converted by the same type mapping as genTermBuilder.
		 */
		private QueryBuilder genLessRangeBuilder(HyperbasePrimitiveColumn hpc, String value) throws SearchConditionParserException {
		    HBasePrimitiveColumn pc = hpc.getHBasePrimitiveColumn();
		    RangeQueryBuilder qb = QueryBuilders.rangeQuery(Mapping.getFieldName(pc.getHBaseColumnFamily(), pc.getHBaseColumn(), hpc.getBsonPath()));
		    
		    switch(pc.getType()) {
            case STRING:
            case DATE:
                qb.lt(value);
                break;
            case BIGINT:
            case TIMESTAMP:
                qb.lt(Long.parseLong(value));
                break;
            case INT:
                qb.lt(Integer.parseInt(value));
                break;
            case SMALLINT:
                qb.lt(Short.parseShort(value));
                break;
            case DOUBLE:
                qb.lt(Double.parseDouble(value));
                break;
            case FLOAT:
                qb.lt(Float.parseFloat(value));
                break;
            default:
                throw new SearchConditionParserException("range condition not support for type " + pc.getType());
            }
		    return qb;
		}
		
		/**
		 * Same as genLessRangeBuilder, but the upper bound is inclusive (lte).
		 */
		private QueryBuilder genLessEqRangeBuilder(HyperbasePrimitiveColumn hpc, String value) throws SearchConditionParserException {
		    HBasePrimitiveColumn pc = hpc.getHBasePrimitiveColumn();
            RangeQueryBuilder qb = QueryBuilders.rangeQuery(Mapping.getFieldName(pc.getHBaseColumnFamily(), pc.getHBaseColumn(), hpc.getBsonPath()));
            
            switch(pc.getType()) {
            case STRING:
            case DATE:
                qb.lte(value);
                break;
            case BIGINT:
            case TIMESTAMP:
                qb.lte(Long.parseLong(value));
                break;
            case INT:
                qb.lte(Integer.parseInt(value));
                break;
            case SMALLINT:
                qb.lte(Short.parseShort(value));
                break;
            case DOUBLE:
                qb.lte(Double.parseDouble(value));
                break;
            case FLOAT:
                qb.lte(Float.parseFloat(value));
                break;
            default:
                throw new SearchConditionParserException("range condition not support for type " + pc.getType());
            }
            return qb;
		}
		
		/**
		 * Sets only an exclusive lower bound (gt); the upper side stays open.
		 */
		private QueryBuilder genGreaterRangeBuilder(HyperbasePrimitiveColumn hpc, String value) throws SearchConditionParserException {
		    HBasePrimitiveColumn pc = hpc.getHBasePrimitiveColumn();
            RangeQueryBuilder qb = QueryBuilders.rangeQuery(Mapping.getFieldName(pc.getHBaseColumnFamily(), pc.getHBaseColumn(), hpc.getBsonPath()));
            
            switch(pc.getType()) {
            case STRING:
            case DATE:
                qb.gt(value);
                break;
            case BIGINT:
            case TIMESTAMP:
                qb.gt(Long.parseLong(value));
                break;
            case INT:
                qb.gt(Integer.parseInt(value));
                break;
            case SMALLINT:
                qb.gt(Short.parseShort(value));
                break;
            case DOUBLE:
                qb.gt(Double.parseDouble(value));
                break;
            case FLOAT:
                qb.gt(Float.parseFloat(value));
                break;
            default:
                throw new SearchConditionParserException("range condition not support for type " + pc.getType());
            }
            return qb;
		}
		
		/**
		 * Sets only an inclusive lower bound (gte); the upper side stays open.
		 */
		private QueryBuilder genGreaterEqRangeBuilder(HyperbasePrimitiveColumn hpc, String value) throws SearchConditionParserException {
		    HBasePrimitiveColumn pc = hpc.getHBasePrimitiveColumn();
            RangeQueryBuilder qb = QueryBuilders.rangeQuery(Mapping.getFieldName(pc.getHBaseColumnFamily(), pc.getHBaseColumn(), hpc.getBsonPath()));
            
            switch(pc.getType()) {
            case STRING:
            case DATE:
                qb.gte(value);
                break;
            case BIGINT:
            case TIMESTAMP:
                qb.gte(Long.parseLong(value));
                break;
            case INT:
                qb.gte(Integer.parseInt(value));
                break;
            case SMALLINT:
                qb.gte(Short.parseShort(value));
                break;
            case DOUBLE:
                qb.gte(Double.parseDouble(value));
                break;
            case FLOAT:
                qb.gte(Float.parseFloat(value));
                break;
            default:
                throw new SearchConditionParserException("range condition not support for type " + pc.getType());
            }
            return qb;
		}
		
		private QueryBuilder genRangeBuilder(HyperbasePrimitiveColumn hpc, String value) throws SearchConditionParserException {
			// The format of value is [aaa,ccc), in which "[" or "]" makes that boundary inclusive,
			// "(" or ")" makes that boundary exclusive
			boolean includeLower = false;
			boolean includeUpper = false;
			
			// The shortest string that passes every check below is five characters, such as
			// "[1,2]". Anything of four or fewer characters is rejected here, before any charAt
			// call.
			if (value.length() <= 4) {
				throw new SearchConditionParserException("Invalid range expression : " + value);
			}

			if (!((value.charAt(0) == '(' )|| (value.charAt(0) == '['))) {
				throw new SearchConditionParserException("Invalid range expression : " + value);
			}
			
			if (value.charAt(0) == '[') {
				includeLower = true;
			}
			
			// length is the index of the last character, which must be the closing bracket.
			int length = value.length() - 1;
			if (!((value.charAt(length) == ')') || (value.charAt(length) == ']'))) {
				throw new SearchConditionParserException("Invalid range expression : " + value);
			}
			
			if (value.charAt(length) == ']') {
				includeUpper = true;
			}
			
			// The brackets are stripped before splitting. For "[1, 10)" this gives "1, 10", which
			// splits into ["1"," 10"] and trims to "1" and "10". With includeLower true and
			// includeUpper false, that becomes gte 1 and lt 10. A third comma makes three parts
			// and is rejected. An empty bound such as "[ ,10)" passes these checks and only fails
			// later when a numeric parse is attempted.
			String[] range = value.substring(1, length).split(",");
			if (range.length != 2) {
				throw new SearchConditionParserException("Invalid range expression : " + value);
			}
			
			range[0] = range[0].trim();
			range[1] = range[1].trim();
			
			HBasePrimitiveColumn pc = hpc.getHBasePrimitiveColumn();
			RangeQueryBuilder qb = QueryBuilders.rangeQuery(Mapping.getFieldName(pc.getHBaseColumnFamily(), pc.getHBaseColumn(), hpc.getBsonPath()));
			
			// Both bounds are always set, so this form cannot express an open-ended range; use the
			// single-sided operators for that.
			switch(pc.getType()) {
			case STRING:
			case DATE:
				if (includeLower) {
					qb.gte(range[0]);					
				} else {
					qb.gt(range[0]);
				}
				if (includeUpper) {
					qb.lte(range[1]);					
				} else {
					qb.lt(range[1]);
				}
				break;
			case BIGINT:
			case TIMESTAMP:				
				if (includeLower) {
					qb.gte(Long.parseLong(range[0]));					
				} else {
					qb.gt(Long.parseLong(range[0]));
				}
				if (includeUpper) {
					qb.lte(Long.parseLong(range[1]));					
				} else {
					qb.lt(Long.parseLong(range[1]));
				}
				break;
			case INT:
				if (includeLower) {
					qb.gte(Integer.parseInt(range[0]));					
				} else {
					qb.gt(Integer.parseInt(range[0]));
				}
				if (includeUpper) {
					qb.lte(Integer.parseInt(range[1]));					
				} else {
					qb.lt(Integer.parseInt(range[1]));
				}
				break;
			case SMALLINT:
				if (includeLower) {
					qb.gte(Short.parseShort(range[0]));					
				} else {
					qb.gt(Short.parseShort(range[0]));
				}
				if (includeUpper) {
					qb.lte(Short.parseShort(range[1]));					
				} else {
					qb.lt(Short.parseShort(range[1]));
				}
				break;
			case DOUBLE:
				if (includeLower) {
					qb.gte(Double.parseDouble(range[0]));					
				} else {
					qb.gt(Double.parseDouble(range[0]));
				}
				if (includeUpper) {
					qb.lte(Double.parseDouble(range[1]));					
				} else {
					qb.lt(Double.parseDouble(range[1]));
				}
				break;
			case FLOAT:
				if (includeLower) {
					qb.gte(Float.parseFloat(range[0]));					
				} else {
					qb.gt(Float.parseFloat(range[0]));
				}
				if (includeUpper) {
					qb.lte(Float.parseFloat(range[1]));					
				} else {
					qb.lt(Float.parseFloat(range[1]));
				}
				break;
			default:
				throw new SearchConditionParserException("range condition not support for type " + pc.getType());
			}
			return qb;
		}
	}

	/**
	 * Holds the most recently completed subtree: the first leaf until an intermediate node is
	 * built, and then the latest intermediate node.
	 */
	private TreeNode root = null;

	// this is used to store partial result
	private final Stack<TreeNode> nodeStack = new Stack<TreeNode>();

	public TreeNode getRoot() {
		return root;
	}

	/**
	 * Expects operands in postfix order: after addLeafNode(A), addLeafNode(B) and
	 * addIntermediateNode(AND), the stack holds (A AND B). The right operand is popped first
	 * because it was pushed last. With fewer than two nodes on the stack, pop throws
	 * EmptyStackException.
	 */
	public void addIntermediateNode(LogicalOperator andOr) {

		// pop 2 nodes from the stack and build a intermediate node combining
		// them...and push the new node on the stack.

		TreeNode rhs = nodeStack.pop();
		TreeNode lhs = nodeStack.pop();

		TreeNode newNode = new TreeNode(lhs, andOr, rhs);

		// push it on the stack
		nodeStack.push(newNode);
		// After a complete postfix sequence, the last intermediate node is the whole expression,
		// so it becomes the root.
		root = newNode;
	}

	public void addLeafNode(LeafNode newNode) {

		// Only the first leaf becomes root. If later leaves are added but never combined, root
		// still points to that first leaf and the others are left out of the generated query.
		if (root == null) { // when the expression is a single leaf operator
			root = newNode;
		}
		nodeStack.push(newNode);
	}
	
	/**
	 * Needs at least one addLeafNode call first; with root still null, this throws
	 * NullPointerException.
	 */
	public QueryBuilder genQueryBuilder(HyperbasePrimitiveColumn pc) throws SearchConditionParserException {
		return root.genQueryBuilder(pc);
	}

	/**
	 * CaseInsensitiveStringStream
	 */
	public static class ANTLRNoCaseStringStream extends ANTLRStringStream {
		public ANTLRNoCaseStringStream(String input) {
			super(input);
		}

		/**
		 * Only lookahead is upper-cased, so a lexer compares "and" and "AND" the same way.
		 */
		@Override
		public int LA(int i) {

			int returnChar = super.LA(i);
			// End of input and zero are passed through unchanged rather than cast to char and
			// upper-cased.
			if (returnChar == CharStream.EOF) {
				return returnChar;
			} else if (returnChar == 0) {
				return returnChar;
			}

			// The value is cast to char before upper-casing, and the EOF and zero checks above
			// keep those two values out of that conversion.
			return Character.toUpperCase((char) returnChar);
		}
	}
}
