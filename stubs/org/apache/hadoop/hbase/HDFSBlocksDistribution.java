// Stand-in for the host store's HDFSBlocksDistribution: bytes of file blocks held by each host.
package org.apache.hadoop.hbase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HDFSBlocksDistribution {
  private final Map<String, Long> hostWeights = new HashMap<String, Long>();

  public void addHostsAndBlockWeight(String[] hosts, long weight) {
    // Null hosts throw here; HBase's HDFSBlocksDistribution skips null or empty hosts without
    // change.
    for (String host : hosts) {
      Long old = hostWeights.get(host);
      hostWeights.put(host, (old == null ? 0 : old) + weight);
    }
  }

  public void add(HDFSBlocksDistribution other) {
    for (Map.Entry<String, Long> e : other.hostWeights.entrySet()) {
      addHostsAndBlockWeight(new String[] { e.getKey() }, e.getValue());
    }
  }

  /** Hosts, the one holding the most bytes first. */
  public List<String> getTopHosts() {
    List<String> hosts = new ArrayList<String>(hostWeights.keySet());
    Collections.sort(hosts, new Comparator<String>() {
      public int compare(String a, String b) {
        return hostWeights.get(b).compareTo(hostWeights.get(a));
      }
    });
    return hosts;
  }
}
