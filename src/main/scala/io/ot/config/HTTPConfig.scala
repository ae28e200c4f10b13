/*
 * Groups an optional URL, option values of any type and string headers.
 */
package io.ot.config

case class HTTPConfig(url:Option[String],
                      options: Map[String, Any],
                      headers: Map[String, String])
