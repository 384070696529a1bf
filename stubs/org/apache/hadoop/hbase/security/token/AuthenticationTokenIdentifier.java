// Stand-in for the host store's AuthenticationTokenIdentifier: who a delegation token is for and
// when it was issued and expires.
package org.apache.hadoop.hbase.security.token;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.TokenIdentifier;

public class AuthenticationTokenIdentifier extends TokenIdentifier {
  public static final Text AUTH_TOKEN_TYPE = new Text("HBASE_AUTH_TOKEN");

  private String username;
  private long issueDate;
  private long expirationDate;

  public AuthenticationTokenIdentifier() {
  }

  public long getIssueDate() {
    return issueDate;
  }

  public long getExpirationDate() {
    return expirationDate;
  }

  @Override
  public Text getKind() {
    return AUTH_TOKEN_TYPE;
  }

  @Override
  public UserGroupInformation getUser() {
    return username == null ? null : UserGroupInformation.createRemoteUser(username);
  }

  @Override
  public void write(DataOutput out) throws IOException {
    // Writes only the user name and the issue and expiry dates. HBase's identifier also carries a
    // key id and a sequence number, which this stub does not have.
    Text.writeString(out, username);
    out.writeLong(issueDate);
    out.writeLong(expirationDate);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    username = Text.readString(in);
    issueDate = in.readLong();
    expirationDate = in.readLong();
  }
}
