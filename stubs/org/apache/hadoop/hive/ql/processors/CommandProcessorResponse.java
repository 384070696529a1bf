// Stand-in for the host engine's CommandProcessorResponse: a command's result code.
package org.apache.hadoop.hive.ql.processors;

public class CommandProcessorResponse {
  private final int responseCode;

  public CommandProcessorResponse(int responseCode) {
    this(responseCode, null, null);
  }

  /**
   * errorMessage and SQLState are dropped here; Hive keeps them.
   */
  public CommandProcessorResponse(int responseCode, String errorMessage, String SQLState) {
    this.responseCode = responseCode;
  }

  public int getResponseCode() {
    return responseCode;
  }
}
