/*
 * Tests HBaseStorageHandler on a store kept in a per-test folder. One test writes a row through
 * the handler and reads it back. The other checks the metastore hooks that drop or roll back a
 * table. The store table behind a Hive table carries the database prefix, as default.managed
 * shows, and the admin checks that name directly.
 */
package org.apache.hadoop.hive.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.api.Table;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HBaseStorageHandlerTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private final HiveConf conf = new HiveConf();
  private HBaseStorageHandler handler;

  @Before
  public void setUp() {
    // A new handler for each test, rooted in that test's folder.
    handler = Exprs.handler(conf, folder.getRoot());
  }

  @Test
  public void rowsWrittenThroughTheHandlerAreReadBack() throws Exception {
    // The third mapping entry, g:#b, holds the map column m.
    Exprs.createTable(handler, "events", ":key,f:ts,g:#b", false);
    Properties table = Exprs.properties("default.events", ":key,f:ts,g:#b", "key,ts,m",
        "string,timestamp,map<string,int>");
    Exprs.write(conf, handler, table,
        Arrays.asList("r1", Timestamp.valueOf("2026-12-12 10:00:00"), Collections.singletonMap("a", 1)));
    // The timestamp and the map both come back unchanged in the JSON row.
    assertEquals(Arrays.asList("{\"key\":\"r1\",\"ts\":\"2026-12-12 10:00:00\",\"m\":{\"a\":1}}"),
        Exprs.read(handler, Exprs.job(conf, handler, table, true), table));
  }

  @Test
  public void droppingAManagedTableDeletesItsStoreTableAndAnExternalOneKeepsIt() throws Exception {
    HBaseAdmin admin = new HBaseAdmin(conf);
    // Dropping a managed table with deleteData true removes its store table.
    handler.commitDropTable(Exprs.createTable(handler, "managed", ":key,f:c", false), true);
    assertFalse(admin.tableExists("default.managed"));
    // Rolling back a create also removes the store table that the create made.
    handler.rollbackCreateTable(Exprs.createTable(handler, "managed", ":key,f:c", false));
    assertFalse(admin.tableExists("default.managed"));

    // The store table exists before the Hive table, which is then declared external over it.
    admin.createTable(new HTableDescriptor(TableName.valueOf("default.external")));
    Table external = Exprs.createTable(handler, "external", ":key,f:c", true);
    handler.commitDropTable(external, true);
    assertTrue(admin.tableExists("default.external"));
  }
}
