/*
 * Holds one JDBC query with its connection url, options, name and select flag; toString leaves out
 * the name.
 */
package io.ot.api

import io.utils.MapExt

case class OTJdbc(url: String,
                  query: String,
                  options: Map[String, Any],
                  name: String,
                  isSelect: Boolean
                 ) extends OTRequest {
  override def toString: String =
    s"""OTJdbc(
       |url: $url
       |query: $query
       |options: ${MapExt.mkString(options)}
       |isSelect: $isSelect
       |)""".stripMargin
}
