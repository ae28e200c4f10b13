/*
 * Builds a JDBC select request: URL-based overloads add the JDBC prefix when missing, put the
 * query and optional name into endpoint options, and convert through RequestConverter.
 */
package io.ot.builder

import io.ot.RequestConverter
import io.ot.api.OTJdbc
import io.ot.executors.JdbcConnector

class SqlSelect(jdbc: Jdbc) extends Request {
  // Prints the Jdbc to standard output each time an instance is constructed.
  println(jdbc)
  override def make: OTJdbc = RequestConverter.toOTRequest(jdbc.make, connectorName = JdbcConnector.name).asInstanceOf[OTJdbc]
}

object SqlSelect {
  def addPrefix(url: String) =  if(url.startsWith(JdbcConnector.prefix)) url else JdbcConnector.prefix + url
  def apply(url: String, options: Map[String, _]): SqlSelect = SqlSelect(Endpoint(addPrefix(url), options))
  def apply(url: String, query: String): SqlSelect = SqlSelect(Endpoint(addPrefix(url), Map("query" -> query)))
  def apply(url: String, query: String, name: String): SqlSelect = SqlSelect(Endpoint(addPrefix(url), Map("query" -> query, "name" -> name)))

  def apply(endpoint: Endpoint): SqlSelect = SqlSelect(Jdbc(endpoint))
  def apply(jdbc: Jdbc) = new SqlSelect(jdbc)
}
