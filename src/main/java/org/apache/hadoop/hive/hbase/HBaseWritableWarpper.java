package org.apache.hadoop.hive.hbase;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.protobuf.generated.ClientProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;

/**
 * This class enable objects which does not support Writable interface (
 * {@link org.apache.hadoop.hbase.client.Result}, {@link Mutation} ) to
 * be serialized/deserialized into byte stream and can be transfered as the
 * key / value object between map reduce
 */

public class HBaseWritableWarpper {
  
  /**
   * {@link Result} class warpper whichs only support be serialized / deserialized
   * by {@link org.apache.hadoop.hbase.protobuf.generated.ClientProtos.Result}
   */
  public static class ResultWarpper implements Writable {
    
    /**
     * Stays null after the no-argument constructor until readFields fills it, as Writable
     * requires.
     */
    private Result r = null;
    
    public ResultWarpper() {
      
    }
    
    public ResultWarpper(Result r) {
      this.r = r;
    }
    
    public Result getResult() {
      return this.r;
    }

    @Override
    public void readFields(DataInput in) throws IOException {
      // The value is a length-prefixed byte array holding a protobuf Result, the same framing that
      // write produces.
      byte[] bytes = Bytes.readByteArray(in);
      org.apache.hadoop.hbase.protobuf.generated.ClientProtos.Result result = org.apache.hadoop.hbase.protobuf.generated.ClientProtos.Result
          .parseFrom(bytes);
      r = ProtobufUtil.toResult(result);
    }

    @Override
    public void write(DataOutput out) throws IOException {
      byte[] bytes = ProtobufUtil.toResult(r).toByteArray();
      Bytes.writeByteArray(out, bytes);
    }
  }
  
  /**
   * {@link Mutation} class warpper whichs only support be serialized / deserialized
   * by {@link org.apache.hadoop.hbase.protobuf.generated.ClientProtos.MutationProto}
   */
  public static class MutationWarpper implements Writable {
    
    /**
     * The mutation type must be set before write, because the protobuf form needs it; readFields
     * restores it from the stream.
     */
    private ClientProtos.MutationProto.MutationType mt = null;
    private Mutation m = null;
    
    public MutationWarpper() {
      
    }

    public MutationWarpper(ClientProtos.MutationProto.MutationType mt, Mutation m) {
      this.m = m;
      this.mt = mt;
    }
    
    public Mutation getMutation() {
      return m;
    }

    @Override
    public void readFields(DataInput in) throws IOException {
      byte[] bytes = Bytes.readByteArray(in);
      ClientProtos.MutationProto proto = ClientProtos.MutationProto.parseFrom(bytes);
      m = ProtobufUtil.toMutation(proto);
      mt = proto.getMutateType();
    }

    @Override
    public void write(DataOutput out) throws IOException {
      // Uses the same length-prefixed protobuf framing as readFields.
      byte[] bytes = ProtobufUtil.toMutation(mt, m).toByteArray();
      Bytes.writeByteArray(out, bytes);
    }
  }
}
