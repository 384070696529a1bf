// Stand-in for the host store's ProtobufUtil: Scan, Result and Mutation to and from hbase-protocol's
// ClientProtos messages. A scan's filter travels as a FilterProtos.Filter holding the Java-serialized
// stand-in filter.
package org.apache.hadoop.hbase.protobuf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.protobuf.generated.CellProtos;
import org.apache.hadoop.hbase.protobuf.generated.ClientProtos;
import org.apache.hadoop.hbase.protobuf.generated.ClientProtos.MutationProto.DeleteType;
import org.apache.hadoop.hbase.protobuf.generated.ClientProtos.MutationProto.MutationType;
import org.apache.hadoop.hbase.protobuf.generated.FilterProtos;
import org.apache.hadoop.hbase.protobuf.generated.HBaseProtos;

import com.google.protobuf.ByteString;

/**
 * Converts scans, results and mutations to and from ClientProtos messages. A scan's filter goes
 * over as the Java serialization of the filter object under its class name. HBase's ProtobufUtil
 * instead stores the bytes from the filter's own toByteArray and rebuilds the filter through that
 * class's parseFrom.
 */
public class ProtobufUtil {

  public static ClientProtos.Scan toScan(Scan scan) throws IOException {
    ClientProtos.Scan.Builder builder = ClientProtos.Scan.newBuilder()
        .setStartRow(ByteString.copyFrom(scan.getStartRow()))
        .setStopRow(ByteString.copyFrom(scan.getStopRow()))
        .setCacheBlocks(scan.getCacheBlocks()).setReversed(scan.isReversed())
        .setBatchSize(scan.getBatch()).setCaching(scan.getCaching());
    for (Map.Entry<byte[], NavigableSet<byte[]>> e : scan.getFamilyMap().entrySet()) {
      ClientProtos.Column.Builder column = ClientProtos.Column.newBuilder().setFamily(ByteString.copyFrom(e.getKey()));
      if (e.getValue() != null) {
        for (byte[] qualifier : e.getValue()) {
          column.addQualifier(ByteString.copyFrom(qualifier));
        }
      }
      builder.addColumn(column);
    }
    for (Map.Entry<String, byte[]> e : scan.getAttributesMap().entrySet()) {
      builder.addAttribute(HBaseProtos.NameBytesPair.newBuilder().setName(e.getKey())
          .setValue(ByteString.copyFrom(e.getValue())));
    }
    if (scan.getFilter() != null) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(scan.getFilter());
      out.close();
      builder.setFilter(FilterProtos.Filter.newBuilder().setName(scan.getFilter().getClass().getName())
          .setSerializedFilter(ByteString.copyFrom(bytes.toByteArray())));
    }
    return builder.build();
  }

  public static Scan toScan(ClientProtos.Scan proto) throws IOException {
    // Only these settings come across: the rows, block caching, direction, batch, caching,
    // columns, attributes and the filter. HBase's ProtobufUtil also carries max versions, the time
    // range and the scan's other settings, which here keep Scan's defaults.
    Scan scan = new Scan(proto.getStartRow().toByteArray(), proto.getStopRow().toByteArray());
    scan.setCacheBlocks(proto.getCacheBlocks());
    scan.setReversed(proto.getReversed());
    scan.setBatch(proto.getBatchSize());
    scan.setCaching(proto.getCaching());
    for (ClientProtos.Column column : proto.getColumnList()) {
      if (column.getQualifierCount() == 0) {
        scan.addFamily(column.getFamily().toByteArray());
      }
      for (ByteString qualifier : column.getQualifierList()) {
        scan.addColumn(column.getFamily().toByteArray(), qualifier.toByteArray());
      }
    }
    for (HBaseProtos.NameBytesPair attribute : proto.getAttributeList()) {
      scan.setAttribute(attribute.getName(), attribute.getValue().toByteArray());
    }
    if (proto.hasFilter()) {
      try {
        ObjectInputStream in = new ObjectInputStream(
            new ByteArrayInputStream(proto.getFilter().getSerializedFilter().toByteArray()));
        scan.setFilter((Filter) in.readObject());
      } catch (ClassNotFoundException e) {
        throw new IOException(e);
      }
    }
    return scan;
  }

  private static CellProtos.Cell toCell(Cell cell) {
    return CellProtos.Cell.newBuilder().setRow(ByteString.copyFrom(CellUtil.cloneRow(cell)))
        .setFamily(ByteString.copyFrom(CellUtil.cloneFamily(cell)))
        .setQualifier(ByteString.copyFrom(CellUtil.cloneQualifier(cell)))
        .setTimestamp(cell.getTimestamp()).setCellType(CellProtos.CellType.valueOf(cell.getTypeByte() & 0xff))
        .setValue(ByteString.copyFrom(CellUtil.cloneValue(cell))).build();
  }

  public static ClientProtos.Result toResult(Result result) {
    ClientProtos.Result.Builder builder = ClientProtos.Result.newBuilder();
    for (Cell cell : result.rawCells()) {
      builder.addCell(toCell(cell));
    }
    return builder.build();
  }

  public static Result toResult(ClientProtos.Result proto) {
    List<Cell> cells = new ArrayList<Cell>();
    for (CellProtos.Cell c : proto.getCellList()) {
      cells.add(CellUtil.createCell(c.getRow().toByteArray(), c.getFamily().toByteArray(),
          c.getQualifier().toByteArray(), c.getTimestamp(), (byte) c.getCellType().getNumber(),
          c.getValue().toByteArray()));
    }
    return Result.create(cells);
  }

  public static ClientProtos.MutationProto toMutation(MutationType type, Mutation mutation) {
    ClientProtos.MutationProto.Builder builder = ClientProtos.MutationProto.newBuilder()
        .setRow(ByteString.copyFrom(mutation.getRow())).setMutateType(type).setTimestamp(mutation.getTimeStamp());
    for (Map.Entry<byte[], List<Cell>> e : mutation.getFamilyCellMap().entrySet()) {
      ClientProtos.MutationProto.ColumnValue.Builder column = ClientProtos.MutationProto.ColumnValue.newBuilder()
          .setFamily(ByteString.copyFrom(e.getKey()));
      for (Cell cell : e.getValue()) {
        ClientProtos.MutationProto.ColumnValue.QualifierValue.Builder qv =
            ClientProtos.MutationProto.ColumnValue.QualifierValue.newBuilder()
                .setQualifier(ByteString.copyFrom(CellUtil.cloneQualifier(cell)))
                .setValue(ByteString.copyFrom(CellUtil.cloneValue(cell))).setTimestamp(cell.getTimestamp());
        if (cell.getTypeByte() == KeyValue.Type.DeleteFamily.getCode()) {
          qv.setDeleteType(DeleteType.DELETE_FAMILY);
        } else if (cell.getTypeByte() == KeyValue.Type.DeleteColumn.getCode()) {
          qv.setDeleteType(DeleteType.DELETE_MULTIPLE_VERSIONS);
        }
        column.addQualifierValue(qv);
      }
      builder.addColumnValue(column);
    }
    return builder.build();
  }

  public static Mutation toMutation(ClientProtos.MutationProto proto) throws IOException {
    byte[] row = proto.getRow().toByteArray();
    if (proto.getMutateType() == MutationType.PUT) {
      Put put = new Put(row, proto.getTimestamp());
      for (ClientProtos.MutationProto.ColumnValue column : proto.getColumnValueList()) {
        for (ClientProtos.MutationProto.ColumnValue.QualifierValue qv : column.getQualifierValueList()) {
          put.add(column.getFamily().toByteArray(), qv.getQualifier().toByteArray(), qv.getTimestamp(),
              qv.getValue().toByteArray());
        }
      }
      return put;
    }
    if (proto.getMutateType() == MutationType.DELETE) {
      Delete delete = new Delete(row, proto.getTimestamp());
      for (ClientProtos.MutationProto.ColumnValue column : proto.getColumnValueList()) {
        for (ClientProtos.MutationProto.ColumnValue.QualifierValue qv : column.getQualifierValueList()) {
          if (qv.getDeleteType() == DeleteType.DELETE_FAMILY) {
            delete.deleteFamily(column.getFamily().toByteArray());
          } else {
            delete.deleteColumns(column.getFamily().toByteArray(), qv.getQualifier().toByteArray());
          }
        }
      }
      return delete;
    }
    throw new IOException("Unsupported mutation type " + proto.getMutateType());
  }
}
