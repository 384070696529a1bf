// Stand-in for the host store's generated HyperbaseProtos: a plain holder of Result.BytesRange and its builder.
package org.apache.hadoop.hbase.protobuf.generated;

import java.io.Serializable;

import com.google.protobuf.ByteString;
import org.apache.hadoop.hbase.util.Bytes;

public final class HyperbaseProtos {
  private HyperbaseProtos() {
  }

  public static final class Result {
    private Result() {
    }

    public static final class BytesRange implements Serializable {
      private int offset;
      private byte[] lowerBound;
      private byte[] upperBound;
      private boolean includeLowerBound;
      private boolean includeUpperBound;

      private BytesRange() {
      }

      public static Builder newBuilder() {
        return new Builder();
      }

      public int getOffset() {
        return offset;
      }

      public boolean hasLowerBound() {
        return lowerBound != null;
      }

      public ByteString getLowerBound() {
        return lowerBound == null ? ByteString.EMPTY : ByteString.copyFrom(lowerBound);
      }

      public boolean hasUpperBound() {
        return upperBound != null;
      }

      public ByteString getUpperBound() {
        return upperBound == null ? ByteString.EMPTY : ByteString.copyFrom(upperBound);
      }

      public boolean getIncludeLowerBound() {
        return includeLowerBound;
      }

      public boolean getIncludeUpperBound() {
        return includeUpperBound;
      }

      @Override
      public String toString() {
        // Prints the offset and the range in interval notation, with -INF and INF for bounds that
        // are not set. A protobuf-generated message's toString gives its text format instead.
        return "{offset=" + offset + ", " + (includeLowerBound ? "[" : "(")
            + (lowerBound == null ? "-INF" : Bytes.toStringBinary(lowerBound)) + ", "
            + (upperBound == null ? "INF" : Bytes.toStringBinary(upperBound))
            + (includeUpperBound ? "]" : ")") + "}";
      }

      public static final class Builder {
        private final BytesRange r = new BytesRange();

        private Builder() {
        }

        public Builder setOffset(int offset) {
          r.offset = offset;
          return this;
        }

        public Builder setLowerBound(ByteString value) {
          r.lowerBound = value.toByteArray();
          return this;
        }

        public Builder setUpperBound(ByteString value) {
          r.upperBound = value.toByteArray();
          return this;
        }

        public Builder setIncludeLowerBound(boolean value) {
          r.includeLowerBound = value;
          return this;
        }

        public Builder setIncludeUpperBound(boolean value) {
          r.includeUpperBound = value;
          return this;
        }

        public BytesRange build() {
          BytesRange b = new BytesRange();
          b.offset = r.offset;
          b.lowerBound = r.lowerBound;
          b.upperBound = r.upperBound;
          b.includeLowerBound = r.includeLowerBound;
          b.includeUpperBound = r.includeUpperBound;
          return b;
        }
      }
    }
  }
}
