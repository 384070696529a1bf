/*
 * Checked exception for search conditions that cannot become a query.
 */
package org.apache.hadoop.hive.hbase.filter.parser;

public class SearchConditionParserException extends Exception {
    public SearchConditionParserException(String msg) {
        super(msg);
    }

}
