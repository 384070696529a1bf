/*
 * Helpers for the HBase storage handler: an exclusive stop row, HBase bytes for Hive primitive
 * writables, and per-user HBase connections and per-table configurations held in static caches.
 * createHTable gets the connection cached under the query user from getHConnectionInstance. That
 * method builds a connection on demand, either as a proxy of a Kerberos login or as a remote user
 * carrying a delegation token read from disk. When a cached connection's token has used three
 * quarters of its lifetime, a new connection replaces it and the old one waits in a second cache.
 * Connections are built from the configuration that getHBaseConfiguration caches per table name.
 */
package org.apache.hadoop.hive.hbase;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.security.token.AuthenticationTokenIdentifier;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.hive.serde2.io.ByteWritable;
import org.apache.hadoop.hive.serde2.io.DoubleWritable;
import org.apache.hadoop.hive.serde2.io.ShortWritable;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hive.service.auth.HiveAuthFactory;

public class HBaseUtils {
  
  final static Log LOG = LogFactory.getLog(HBaseUtils.class);
  
  /**
   * Get the next byte array which is bigger than the input and sorts the
   * nearest with the input. It can be used as the exclusive stopKey.
   * 
   * @param ba
   *          input byte array
   * @return The next byte array
   */
  public static byte[] getNextBA(byte[] ba) {
      // Null and empty input both give a new empty array, which as a stop row means no upper
      // bound.
      if(ba == null || ba.length == 0) {
        return new byte[0];
      }
      // Works on a copy so the caller's array is left unchanged; the result keeps the input's
      // length.
      byte[] nextBa = new byte[ba.length];
      System.arraycopy(ba, 0, nextBa, 0, ba.length);
      boolean carry = true;
      // Adds one to the array read as an unsigned big-endian number, starting at the last byte;
      // e.g. {0x01, 0xFF} becomes {0x02, 0x00}.
      for(int i = nextBa.length - 1; i >= 0; i--) {
          // 0xFF overflows to 0x00, and the carry moves on to the byte to its left.
          if(nextBa[i] == -1) {
              nextBa[i] = 0;
          } else if(nextBa[i] >= 0) {
              // Bytes 0x00..0x7F just increment; 0x7F wraps in Java to -128, which is the unsigned
              // 0x80 that is wanted.
              nextBa[i] = (byte) (nextBa[i] + 1);
              carry = false;
              break;
          } else {
              // Bytes 0x80..0xFE are negative in Java, so the low seven bits are incremented and
              // the high bit is restored, e.g. 0x80 -> 0x01 -> 0x81 and 0xFE -> 0x7F -> 0xFF.
              nextBa[i] = (byte) (nextBa[i] & 0x7F);
              nextBa[i] = (byte) (nextBa[i] + 1);
              nextBa[i] = (byte) (nextBa[i] | 0xFFFFFF80);
              carry = false;
              break;
          }
      }
      // A carry that is still set means every byte was 0xFF, so no bigger array of this length
      // exists; the empty end row stands for no upper bound.
      if(carry) {
        return HConstants.EMPTY_END_ROW;
      } else {
        return nextBa;
      }
  }
  
  
  /**
   * Encodes by the inspector's category using HBase Bytes, which writes numbers big-endian and
   * strings as UTF-8. The writable must match that category or the cast throws ClassCastException.
   * BYTE is widened to a short and so takes two bytes. Any category not listed raises IOException.
   */
  public static byte[] binaryWritableToBytes(Object binaryWritable, PrimitiveObjectInspector poi) throws IOException {
    switch (poi.getPrimitiveCategory()) {
      case INT: return Bytes.toBytes(((IntWritable) binaryWritable).get());
      case BOOLEAN: return Bytes.toBytes(((BooleanWritable) binaryWritable).get());
      case LONG: return Bytes.toBytes(((LongWritable) binaryWritable).get());
      case FLOAT: return Bytes.toBytes(((FloatWritable) binaryWritable).get());
      case DOUBLE: return Bytes.toBytes(((DoubleWritable) binaryWritable).get());
      case SHORT: return Bytes.toBytes(((ShortWritable) binaryWritable).get());
      case STRING: return Bytes.toBytes(((Text) binaryWritable).toString());
      case BYTE: return Bytes.toBytes((short)(((ByteWritable) binaryWritable).get()));
      default:
        throw new IOException("Type not supported " + poi.getPrimitiveCategory());
    }
  }

  /**
   * Creates the connection inside UserGroupInformation.doAs, so the connection carries the
   * identity of the UGI that runs it.
   */
  static class GetHConnectionAction implements PrivilegedExceptionAction<HConnection> {
    Configuration conf;
    GetHConnectionAction(Configuration conf) {
      this.conf = conf;
    }
    
    @Override
    public HConnection run() throws IOException {
      return HConnectionManager.createConnection(conf);
    }
  }
  
  /**
   * Live connection per Hive query user; read and written only inside the synchronized
   * getHConnectionInstance.
   */
  private static ConcurrentHashMap<String, HConnection> hConnectionCacheMap = new ConcurrentHashMap<String, HConnection>();
  /**
   * Connection displaced by a token refresh, kept open until the next refresh for the same user
   * closes it.
   */
  private static ConcurrentHashMap<String, HConnection> secondaryHConnectionCacheMap = new ConcurrentHashMap<String, HConnection>();
  /**
   * Decoded identifier of the delegation token last attached for each user, used to judge the
   * token's age.
   */
  private static ConcurrentHashMap<String, AuthenticationTokenIdentifier> tokenCacheMap = new ConcurrentHashMap<String, AuthenticationTokenIdentifier>();
  
  /**
   * Returns null, after logging, when no connection could be made or getTable fails, so callers
   * must check for null.
   */
  public static HTable createHTable(JobConf conf, String hbaseTableName) {
    HConnection hConnection = getHConnectionInstance(conf, hbaseTableName);
    HTable htable = null;
    try {
      if (hConnection != null) {
        htable = (HTable) hConnection.getTable(hbaseTableName);
      }
    } catch (IOException e) {
      LOG.error(e.getMessage());
    } finally {
      if (htable == null) {
        LOG.error("Get htable \"" + hbaseTableName + "\" is null");
      }
    }
    return htable;
  }
  
  /**
   * Synchronized, so the look-up, token check, creation and caching run as one step and
   * connections are built one at a time.
   */
  private static synchronized HConnection getHConnectionInstance(Configuration conf, String hbaseTableName) {
    // With no conf, the cache key falls back to the default query user.
    String user = conf == null ? HiveConf.ConfVars.HIVEQUERYUSER.getDefaultValue()
        : HiveConf.getVar(conf, HiveConf.ConfVars.HIVEQUERYUSER);
    HConnection hConnection = hConnectionCacheMap.get(user);
    
    boolean tokenExpired = false;
    // Token age is checked only when security is on, a connection is already cached and the
    // current login is not Kerberos.
    if (UserGroupInformation.isSecurityEnabled() && hConnection != null) {
      try {
        if (!UserGroupInformation.getCurrentUser().getAuthenticationMethod().name()
            .equalsIgnoreCase(HiveAuthFactory.AuthTypes.KERBEROS.getAuthName())) {
          AuthenticationTokenIdentifier previousToken = tokenCacheMap.get(user);
          // With 0.75, a token counts as near expiry once three quarters of its lifetime has
          // passed.
          if (previousToken != null && tokenNearExpiration(previousToken, 0.75)) {
            LOG.info("Cached hbase delegation token of user " + user
                + " is near expiration. Drop the hConnection to the secondary cache.");
            // The connection displaced earlier is closed and the current one takes its place, so
            // at most one old connection per user stays open.
            HConnection conn = secondaryHConnectionCacheMap.get(user);
            if (conn != null) {
              conn.close();
            }
              secondaryHConnectionCacheMap.put(user, hConnection);
            tokenExpired = true;
          }
        }
      } catch (Exception e) {
        LOG.warn("Could not get current user from UserGroupInformation. Skip check delegation token status.", e);
      }
    }
    
    // Builds a connection for a user seen for the first time, or to replace one whose token is
    // ageing.
    if (hConnection == null || tokenExpired) {
      try {
        UserGroupInformation currentUGI = UserGroupInformation.getCurrentUser();
        UserGroupInformation ugi = null;
        // A Kerberos login impersonates the query user as a proxy; any other login gets a plain
        // remote user that must carry its own token.
        if (currentUGI.getAuthenticationMethod().name()
            .equalsIgnoreCase(HiveAuthFactory.AuthTypes.KERBEROS.getAuthName())) {
          ugi = UserGroupInformation.createProxyUser(user, currentUGI);
        } else {
          // TOKEN
          ugi = UserGroupInformation.createRemoteUser(user);
          if (UserGroupInformation.isSecurityEnabled()) {
            Path delegationTokenPath = SessionState.getDelegationTokenPath(conf);
            if (delegationTokenPath == null) {
              LOG.error("Failed to get delegation token path from conf");
            }
            Credentials cred = Credentials.readTokenStorageFile(delegationTokenPath, conf);
            // Exactly one token is expected in the file; otherwise the error is logged and the
            // connection is built with no token attached.
            if (cred.getAllTokens().size() == 1) {
              @SuppressWarnings({ "rawtypes", "unchecked" })
              Token<AuthenticationTokenIdentifier> token = (Token) cred.getAllTokens().iterator().next();
              ugi.addToken(token);
              // Caches the decoded identifier so that later calls can measure the token's age.
              tokenCacheMap.put(user, (AuthenticationTokenIdentifier) token.decodeIdentifier());
              LOG.info("Add delegation token " + token.toString());
            } else {
              LOG.error("The number of tokens in " + delegationTokenPath
                  + " is not exactly one.");
            }
          }
        }
        // Uses the table's cached HBase configuration, so the first conf seen for that table
        // decides the settings.
        hConnection = ugi.doAs(new GetHConnectionAction(getHBaseConfiguration(conf, hbaseTableName)));
      } catch (Exception e) {
        LOG.error("Failed to create hConnection", e);
      }
      // A failed creation returns null and caches nothing, so the next call tries again.
      if (hConnection != null) {
        hConnectionCacheMap.put(user, hConnection);
      }
    }
    
    return hConnection;
  }
  
  /**
   * Returns true once the time since issue reaches the given fraction of the lifetime. E.g. issued
   * at 1000 and expiring at 5000 with fraction 0.75: the lifetime is 4000 and the threshold 3000,
   * so the result is true from time 4000 on.
   */
  private static boolean tokenNearExpiration(AuthenticationTokenIdentifier token, double fraction) {
    long startTime = token.getIssueDate();
    long endTime = token.getExpirationDate();
    long currentTime = System.currentTimeMillis();

    if (currentTime - startTime >= (endTime - startTime) * fraction) {
      LOG.info(String.format(
          "Current token is near expiration. startTime=%s, endTime=%s, currentTime=%s, fraction=%s",
          new Date(startTime), new Date(endTime), new Date(currentTime), fraction));
      return true;
    }

    return false;
  }
  
  /**
   * Model the get hbase configuration in a table from different source.
   */

  private static ConcurrentHashMap<String, Configuration> hConfigurationMap = new ConcurrentHashMap<String, Configuration>();

  /**
   * Builds one HBase configuration per table name from the first conf passed, or from defaults if
   * that conf is null, and returns that same object on later calls, ignoring later confs. The get
   * and the put are not one atomic step, so concurrent first calls may each build one, and the
   * last put is kept. ConcurrentHashMap rejects a null table name with NullPointerException.
   */
  public static Configuration getHBaseConfiguration(Configuration conf, String hbaseTableName) {
    Configuration hconf = hConfigurationMap.get(hbaseTableName);

    if (hconf == null) {
      hconf = (conf != null ? HBaseConfiguration.create(conf) : HBaseConfiguration.create());
      hConfigurationMap.put(hbaseTableName, hconf);
    }
    return hconf;
  }
}
