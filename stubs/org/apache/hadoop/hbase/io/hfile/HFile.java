// Stand-in for the host store's HFile: a file of sorted KeyValues cut into blocks, with an index of
// each block's first key at its end. Layout: the KeyValues (KeyValue.write), then the block count,
// each block's offset and first key, and last the offset where that index starts.
package org.apache.hadoop.hbase.io.hfile;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.util.Bytes;

public class HFile {

  public static Reader createReader(FileSystem fs, Path path, CacheConfig cacheConf, Configuration conf)
      throws IOException {
    // Ignores cacheConf and conf; HBase's reader uses them for block caching and reader settings.
    return new Reader(fs, path);
  }

  /** Writes KeyValues, which must come in sorted order, starting a block every blockSize bytes. */
  public static class Writer {
    private final FSDataOutputStream out;
    private final int blockSize;
    private final List<Long> offsets = new ArrayList<Long>();
    private final List<byte[]> firstKeys = new ArrayList<byte[]>();
    private long blockStart = -1;

    public Writer(FileSystem fs, Path path, int blockSize) throws IOException {
      this.out = fs.create(path, false);
      this.blockSize = blockSize;
    }

    public void append(KeyValue kv) throws IOException {
      long pos = out.getPos();
      if (blockStart < 0 || pos - blockStart >= blockSize) {
        blockStart = pos;
        offsets.add(pos);
        firstKeys.add(kv.getKey());
      }
      KeyValue.write(kv, out);
    }

    public void close() throws IOException {
      long indexStart = out.getPos();
      out.writeInt(offsets.size());
      for (int i = 0; i < offsets.size(); i++) {
        out.writeLong(offsets.get(i));
        Bytes.writeByteArray(out, firstKeys.get(i));
      }
      out.writeLong(indexStart);
      out.close();
    }
  }

  public static class Reader {
    private final FileSystem fs;
    private final Path path;
    private final long indexStart;
    private final HFileBlockIndex.BlockIndexReader indexReader;

    Reader(FileSystem fs, Path path) throws IOException {
      this.fs = fs;
      this.path = path;
      long len = fs.getFileStatus(path).getLen();
      FSDataInputStream in = fs.open(path);
      try {
        // Reads only this stub's layout. HBase's HFile ends in a fixed trailer with a version and
        // magic, which this never checks.
        in.seek(len - 8);
        indexStart = in.readLong();
        in.seek(indexStart);
        byte[][] keys = new byte[in.readInt()][];
        for (int i = 0; i < keys.length; i++) {
          in.readLong();
          keys[i] = Bytes.readByteArray(in);
        }
        indexReader = new HFileBlockIndex.BlockIndexReader(keys);
      } finally {
        in.close();
      }
    }

    public HFileBlockIndex.BlockIndexReader getDataBlockIndexReader() {
      return indexReader;
    }

    /** Every KeyValue of the file, in order. */
    public List<KeyValue> readAll() throws IOException {
      List<KeyValue> kvs = new ArrayList<KeyValue>();
      DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(fs.open(path)));
      try {
        for (long pos = 0; pos < indexStart; ) {
          KeyValue kv = KeyValue.create(in);
          kvs.add(kv);
          pos += 4 + kv.getLength();
        }
      } catch (EOFException e) {
        throw new IOException("Truncated store file " + path, e);
      } finally {
        in.close();
      }
      return kvs;
    }

    public void close() {
    }
  }
}
