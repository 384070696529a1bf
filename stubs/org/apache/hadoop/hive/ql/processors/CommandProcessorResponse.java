// Stand-in for the host engine's CommandProcessorResponse: a command's result code and error.
package org.apache.hadoop.hive.ql.processors;

public class CommandProcessorResponse {
  private final int responseCode;
  private final String errorMessage;
  private final String sqlState;

  public CommandProcessorResponse(int responseCode) {
    this(responseCode, null, null);
  }

  public CommandProcessorResponse(int responseCode, String errorMessage, String SQLState) {
    this.responseCode = responseCode;
    this.errorMessage = errorMessage;
    this.sqlState = SQLState;
  }

  public int getResponseCode() {
    return responseCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public String getSQLState() {
    return sqlState;
  }
}
