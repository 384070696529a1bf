// Stand-in for the host engine's Utilities: an expression tree to and from text for the job configuration.
package org.apache.hadoop.hive.ql.exec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;

public final class Utilities {
  private Utilities() {
  }

  /** Java serialization in Base64. */
  public static String serializeExpression(ExprNodeDesc expr) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      // This uses Java object serialization, which the library's Utilities does not write, so
      // strings from one don't read in the other.
      out.writeObject(expr);
    } catch (IOException e) {
      throw new RuntimeException("Cannot serialize expression " + expr, e);
    }
    return Base64.getEncoder().encodeToString(bytes.toByteArray());
  }

  public static ExprNodeDesc deserializeExpression(String s) {
    byte[] bytes = Base64.getDecoder().decode(s);
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
      return (ExprNodeDesc) in.readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw new RuntimeException("Cannot deserialize expression", e);
    }
  }
}
