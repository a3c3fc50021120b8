// Stand-in for the client's relocated copy of HBase's Bytes; its static members come from hbase-common.
package com.galvitor.org.apache.hadoop.hbase.util;

public class Bytes extends org.apache.hadoop.hbase.util.Bytes {
}
