// Stand-in for the host engine's NodeProcessorCtx: the context handed to node processors.
package org.apache.hadoop.hive.ql.lib;

public interface NodeProcessorCtx {
}
