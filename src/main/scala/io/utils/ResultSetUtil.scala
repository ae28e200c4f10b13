package io.utils

import java.io.IOException
import java.sql.ResultSet

object ResultSetUtil {

  /**
   * Reads the current row into a map of upper-cased column name -> value.
   * Left is the map, right is the estimated total size; column names are
   * counted into the size only when head is false.
   */
  def get(rs: ResultSet, head: Boolean): (Map[String, AnyRef], Int) = {
    var size = 0
    val resMap = collection.mutable.Map[String, AnyRef]()
    (1 to rs.getMetaData.getColumnCount).foreach(i => {
      // Names that differ only in case collide: the later column's value wins, but both columns
      // add to the size.
      val nm = rs.getMetaData.getColumnName(i).toUpperCase
      val (obj, s) = get(rs, i)
      size += s
      // Example: column "ID" holding 42 adds 2 for the value plus 3 for the name and separator.
      // Each row then adds 1.
      if (!head) size = size + nm.length + 1
      resMap(nm) = obj
    })
    size += 1
    (resMap.toMap, size)
  }

  def get(rs: ResultSet, i: Int): (AnyRef, Int) = {
    var size = 0
    val obj = rs.getMetaData.getColumnType(i) match {
      case java.sql.Types.CLOB =>
        val clob = rs.getClob(i)
        // A null CLOB becomes an empty string of size 0, while a null or empty BLOB becomes null.
        if (clob == null) ""
        else {
          val len = clob.length.asInstanceOf[Int]
          size = len
          clob.getSubString(1, len)
        }
      case java.sql.Types.BLOB =>
        val blob = rs.getBlob(i)
        if (blob == null) null
        else {
          var is: java.io.InputStream = null
          try {
            is = blob.getBinaryStream
            if (is == null) null
            else {
              val data = Array.ofDim[Byte](blob.length.asInstanceOf[Int])
              if (data.length == 0) null
              else {
                size = data.length
                // read may return fewer bytes than requested, so keep reading until full or end of stream
                var off = 0
                var n = 0
                while (off < data.length && { n = is.read(data, off, data.length - off); n > 0 }) off += n
                data
              }
            }
          } catch {
            case e: IOException => {
              throw new RuntimeException(e)
            }
          } finally {
            // A failing close is wrapped too and replaces any exception from the read.
            if (is != null)
              try {
                is.close()
              } catch {
                case e: IOException => {
                  throw new RuntimeException(e)
                }
              }
          }
        }
      case _ =>
        val ret = rs.getObject(i)
        size = if (ret != null) ret.toString.length else 5
        ret
    }
    (obj, size)
  }
}
