// Stand-in for the host engine's DecimalTypeInfo: the type decimal(precision, scale).
package org.apache.hadoop.hive.serde2.typeinfo;

/**
 * Lacks Hive's precision and scale.
 */
public class DecimalTypeInfo extends PrimitiveTypeInfo {
}
