/*
 * The factory overloads build a Send from an endpoint and an optional message, put the HTTP
 * connector prefix on the URL, and wrap the Send in an Http request. make builds the Send and
 * converts it through RequestConverter under the connector's name, then casts the result to
 * OTHttp.
 */
package io.ot.builder

import io.ot.RequestConverter
import io.ot.api.OTHttp
import io.ot.executors.HttpConnector

import scala.collection.mutable

object Http {

  def apply(endpoint: Endpoint, message: Message) = new Http(Send(endpoint.copy(url = addPrefix(endpoint.url)), message))

  def apply(url: String, options: Map[String,_]) = new Http(Send(Endpoint(addPrefix(url),options),null))

  def apply(url: String) = new Http(Send(Endpoint(addPrefix(url),Map()),null))

  def apply(url: String,
            componentName: String = "",
            method: String = "GET",
            body: String = null,
            headers: Map[String,String] = null,
            status: Int = 200,
            timeout: Any = 0,
            connectTimeout: Any = 0): Http = {

    // Method and status always go in, while a timeout of 0 or an empty componentName is left out;
    // for example, a timeout of 5000 adds a "timeout" entry.
    val m = mutable.Map[String, Any]("type" -> method, "status" -> status)
    if(timeout != 0) m("timeout") = timeout
    if(connectTimeout != 0) m("connectTimeout") = connectTimeout
    if(componentName.nonEmpty) m("componentName") = componentName
    val mm: Map[String,Any] = m.isEmpty match {
      case true => null
      case false => m.toMap
    }

    Http(Send(Endpoint(addPrefix(url),mm), Message(body, headers)))
  }

  def apply(send: Send) = new Http(send)

  /**
   * Adds the prefix only when it is missing, so a URL that already has it stays unchanged.
   */
  def addPrefix(url: String) =
    if(!url.startsWith(HttpConnector.prefix))
      HttpConnector.prefix + url
    else url
}

class Http(send: Send) extends Request {

  def make: OTHttp = RequestConverter.toOTRequest(send.make, connectorName = HttpConnector.name).asInstanceOf[OTHttp]
}
