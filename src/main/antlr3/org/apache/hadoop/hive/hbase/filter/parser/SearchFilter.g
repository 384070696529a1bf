// The query language of contains(column, 'query'): leaves such as term'abc' or range'[1,5)'
// combined with and/or and parentheses. Keywords match in any case: the stream upper-cases the
// look-ahead only, so the values keep their case.
grammar SearchFilter;

@parser::header {
package org.apache.hadoop.hive.hbase.filter.parser;
}

@lexer::header {
package org.apache.hadoop.hive.hbase.filter.parser;
}

@parser::members {
  public ExpressionTree tree = new ExpressionTree();

  @Override
  protected Object recoverFromMismatchedToken(IntStream input, int ttype, BitSet follow)
      throws RecognitionException {
    throw new MismatchedTokenException(ttype, input);
  }
}

@lexer::members {
  public String errorMsg;

  @Override
  public void displayRecognitionError(String[] tokenNames, RecognitionException e) {
    errorMsg = getErrorHeader(e) + " " + getErrorMessage(e, tokenNames);
  }
}

@rulecatch {
  catch (RecognitionException e) {
    throw e;
  }
}

filter
  : orExpression EOF
  ;

orExpression
  : andExpression (KW_OR andExpression { tree.addIntermediateNode(ExpressionTree.LogicalOperator.OR); })*
  ;

andExpression
  : expression (KW_AND expression { tree.addIntermediateNode(ExpressionTree.LogicalOperator.AND); })*
  ;

expression
  : LPAREN orExpression RPAREN
  | leaf
  ;

leaf
  : op=(KW_TERM | KW_PREFIX | KW_WILDCARD | KW_REGEXP | KW_RANGE | KW_IN | KW_MATCH
      | LESSTHAN | LESSTHANOREQUALTO | GREATERTHAN | GREATERTHANOREQUALTO) value=StringLiteral
    {
      ExpressionTree.LeafNode node = new ExpressionTree.LeafNode();
      node.operator = ExpressionTree.Operator.fromString($op.text.toUpperCase());
      node.value = $value.text.substring(1, $value.text.length() - 1);
      tree.addLeafNode(node);
    }
  ;

KW_AND : 'AND';
KW_OR : 'OR';
KW_TERM : 'TERM';
KW_PREFIX : 'PREFIX';
KW_WILDCARD : 'WILDCARD';
KW_REGEXP : 'REGEXP';
KW_RANGE : 'RANGE';
KW_IN : 'IN';
KW_MATCH : 'MATCH';
LESSTHANOREQUALTO : '<=';
LESSTHAN : '<';
GREATERTHANOREQUALTO : '>=';
GREATERTHAN : '>';
LPAREN : '(';
RPAREN : ')';

StringLiteral
  : '\'' (~'\'')* '\''
  ;

WS
  : (' ' | '\t' | '\r' | '\n')+ { $channel = HIDDEN; }
  ;
