/*
 * Parses one "fastinsert" command string into HBase Puts and writes them to an existing table in
 * one batch. doInsert walks the string with start and end indices: table name, the parenthesized
 * column list, the type-length list, the concatenated type names, then one pair of length list and
 * concatenated values per row. Types and values are cut by their declared lengths, not by
 * delimiters, so a type such as decimal(10,2) may contain commas and parentheses. getByteArray
 * converts each value by its column's type, and a value of "null" yields no cell. doInsert closes
 * the table and the admin the constructor opened when it finishes.
 */
package org.apache.hadoop.hive.hbase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;

/**
 * Support fast insert command.
 * Format:
 * fastinsert tablename (key,cf1:col1...)(typelen1,typelen2...)(type1type2...)(valuelen1,valuelen2...)(value1value2...)...
 *   the first column is the row key.
 */
public class HBaseDirectInsert {
  
  private Configuration config = null;
  private HBaseAdmin admin = null;
  private HTable hTable = null;
  
  private String command;
  private String tableName;
  private String[] columnFamilies;
  private String[] columns;
  private String[] types;
  private int columnNum;

  public HBaseDirectInsert(String cmd, Configuration conf) throws IOException {
    config = HBaseConfiguration.create(conf);
    command= cmd;
    admin = new HBaseAdmin(config);
  }

  /**
   * Only space, newline and tab count as whitespace here.
   */
  public static boolean isWhitespace(char c) {
    if (c == ' ' || c == '\n' || c == '\t') {
      return true;
    }
    return false;
  }
  public void doInsert() throws IOException {
    int start = 0; // including
    int end = 0; // excluding
    //get table name
    start += "fastinsert".length() + 1;
    while(isWhitespace(command.charAt(start))) {
      start++;
    }
    end = command.indexOf(' ', start);
    tableName = command.substring(start, end);
    
    //get column families and columns
    start = command.indexOf('(', end+1) + 1;
    end = command.indexOf(')', start+1); 
    String[] cfcs = command.substring(start, end).split(",");
    columnFamilies = new String[cfcs.length];
    columns = new String[cfcs.length];
    columnFamilies[0] = cfcs[0];
    columns[0] = cfcs[0];
    
    for (int i = 1; i < cfcs.length; i++) {
      String[] cfc = cfcs[i].split(":");
      columnFamilies[i] = cfc[0];
      columns[i] = cfc[1];
    } 
    
    //get the data types
    start = command.indexOf('(', end+1) + 1;
    end = command.indexOf(')', start+1);
    String[] tlen = command.substring(start, end).split(",");
    
    start = command.indexOf("(", end) + 1;
    types = new String[tlen.length];
    for (int i = 0; i < tlen.length; i++) {
      int len = Integer.parseInt(tlen[i]);
      end = start + len;
      types[i] = command.substring(start, end);
      start = end;
    }
    
    //get the real values
    List<Put> puts = new ArrayList<Put>(1024);
    // Each pass parses one row. In main's command, "(1,4)(1abcd)" gives values "1" and "abcd", and
    // "(1,5)(2abcde)" gives "2" and "abcde"; after the last row, start sits on the final ')' and
    // the loop ends.
    while (start < command.length()-4) {
      start = command.indexOf('(', start) + 1;
      end = command.indexOf(')', start);
      String[] lengths = command.substring(start, end).split(",");
     
      start = command.indexOf("(", end) + 1;
      String[] values = new String[lengths.length];
      for (int i = 0; i < lengths.length; i++) {
        int len = Integer.parseInt(lengths[i]);
        end = start + len;
        values[i] = command.substring(start, end);
        start = end;
      }
      
      // Value 0 becomes the row key, converted with the first column's type.
      Put put = new Put(getByteArray(values[0], types[0]));
      
      // Starts at 1 because value 0 is the row key; a null from getByteArray leaves that column
      // out of the row.
      for (int i = 1; i < lengths.length; i++) {
        byte[] value = getByteArray(values[i], types[i]);
        if (value != null) put.add(columnFamilies[i].getBytes(), columns[i].getBytes(), value);
      }
      puts.add(put);
    }
    
    // The table's existence is checked only after every row has been parsed, so malformed input
    // fails before the table is opened.
    if (!admin.tableExists(tableName)) throw new IOException("Table " + tableName + " not found in hbase");
    
    hTable = new HTable(config, tableName);
    hTable.put(puts);
    hTable.close();
    admin.close();
  }
  
  /**
   * Returns null for "null" in any letter case, which callers treat as no cell.
   */
  private byte[] getByteArray(String value, String type) {
    byte[] bytes = null;
    if (value.equalsIgnoreCase("null")) return null;
    
    //special for int,float and other numeric type
    type = type.split("\\(")[0];
    switch (type) {
      case "byte":
      case "short":
      case "int":
      case "long":
      case "double": bytes = processInteger(value); break;
      case "decimal":
      case "numeric":
      case "string":
      case "varchar": bytes = processString(value); break;
      case "binary": bytes = processBinary(value); break;
      default: bytes = processString(value); break;
    }
    
    return bytes;
  }
  
  private byte[] processInteger(String value) {
    StringBuilder sb = new StringBuilder(16);
    for (int i=0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c >= '0' || c <= '9') sb.append(c);
    }
    
    return sb.toString().getBytes();
  }
  
  private byte[] processString(String value) {
    
    // Encodes with the platform default charset.
    return value.getBytes();
  }
  
  /**
   * Strips a 0x or 0X prefix and stores the remaining characters as text, so "0x1F" is stored as
   * the bytes of "1F", not as one decoded byte.
   */
  private byte[] processBinary(String value) {
    if (value.startsWith("0x") || value.startsWith("0X")) {
      value = value.substring(2, value.length());
    }
    return value.getBytes();
  }

  public static void main(String[] argv) throws Exception{
    System.out.println("Begin:");
    // Two rows with int row keys "1" and "2" and string values in column f:q1 of table
    // test.fastinsert.
    String sql = "fastinsert test.fastinsert (key,f:q1)" +
         "(3,6)(intstring)(1,4)(1abcd)(1,5)(2abcde)";
  	Configuration cfg = new Configuration();
  	HBaseDirectInsert insert = new HBaseDirectInsert(sql, cfg);
  	insert.doInsert();
  	System.out.println("Inserted: " + sql);
  }

}
