/*
 * Builds a JDBC update request like a select, then clears the select flag on the converted result.
 */
package io.ot.builder

import io.ot.RequestConverter
import io.ot.api.OTJdbc
import io.ot.executors.JdbcConnector

class SqlUpdate(jdbc: Jdbc) extends Request {
  override def make: OTJdbc = {
    val x = RequestConverter.toOTRequest(jdbc.make, connectorName = JdbcConnector.name).asInstanceOf[OTJdbc]

    // Copying with isSelect = false marks the converted request as an update and keeps its other
    // fields.
    x.copy(isSelect = false)
  }
}

object SqlUpdate {
  /**
   * Returns the URL unchanged if it already starts with the JDBC prefix, so applying it twice adds
   * the prefix only once.
   */
  def addPrefix(url: String) =  if(url.startsWith(JdbcConnector.prefix)) url else JdbcConnector.prefix + url
  def apply(url: String, options: Map[String, _]): SqlUpdate = SqlUpdate(Endpoint(addPrefix(url), options))
  def apply(url: String, query: String): SqlUpdate = SqlUpdate(Endpoint(addPrefix(url), Map("query" -> query)))
  /**
   * The name sits beside the query in the endpoint options map.
   */
  def apply(url: String, query: String, name: String): SqlUpdate = SqlUpdate(Endpoint(addPrefix(url), Map("query" -> query, "name" -> name)))

  def apply(endpoint: Endpoint): SqlUpdate = SqlUpdate(Jdbc(endpoint))
  def apply(jdbc: Jdbc) = new SqlUpdate(jdbc)}
