/*
 * Reads an entire CSV file into memory as an array of rows of fields.
 */
package io.utils

import java.io.File
import com.github.tototoshi.csv.defaultCSVFormat

object CSV {
  import com.github.tototoshi.csv.CSVReader._
  import scala.collection.mutable.Buffer
  def read(fileName: String): Array[Array[String]] = {
    // Adds .csv only when absent, so data and data.csv name the same file.
    val fn = if (!fileName.endsWith(".csv")) s"${fileName}.csv" else fileName
    val reader = open(new File(fn))(defaultCSVFormat)
    val buf = Buffer[Array[String]]()
    try reader.foreach(i => buf += i.toArray)
    finally reader.close
    buf.toArray
  }
}
