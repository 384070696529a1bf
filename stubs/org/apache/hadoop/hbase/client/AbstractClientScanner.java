// Stand-in for the host store's AbstractClientScanner: iteration over next().
package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class AbstractClientScanner implements ResultScanner {
  @Override
  public Iterator<Result> iterator() {
    return new Iterator<Result>() {
      Result next = null;

      public boolean hasNext() {
        if (next == null) {
          try {
            next = AbstractClientScanner.this.next();
          } catch (IOException e) {
            throw new RuntimeException(e);
          }
        }
        return next != null;
      }

      public Result next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        Result r = next;
        next = null;
        return r;
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }
}
