/*
 * Turns a parsed request description, a nested map keyed by "type", into one of the OT request
 * objects: HTTP, Kafka, JMS, IBM JMS, JDBC or template. For send and receive, toOTRequest first
 * resolves the endpoint url. If the url has no known connector prefix, it prepends the caller's
 * connectorName, then picks the request class by that prefix. HTTP sends can also turn a named
 * component into a base url, and merge that component's options and headers from
 * Library.httpProperties. Any failure other than ActionException is logged with the whole request
 * and rethrown as an ActionException.
 */
package io.ot

import io.ot.Library.templateStr
import io.ot.api._
import io.ot.api.exception.ActionException
import io.ot.api.model.ModelParser._
import io.ot.executors._
import io.ot.executors.jms.{JMSConnector, JMSIBMConnector}
import io.utils.MapExt

import scala.collection.mutable.LinkedHashMap

object RequestConverter {
  lazy val log: org.slf4j.Logger = org.slf4j.LoggerFactory.getLogger(RequestConverter.getClass)

  /**
   * Each branch reads its settings from the sub-map named after the type (send, receive, jdbc,
   * template). The clean branch instead reads endpoint.url from the top level of the request.
   */
  def toOTRequest(request: LinkedHashMap[String, Any], isScala: Boolean = false, compileString: Boolean = true, connectorName: String = ""): OTRequest = {
    try {
      MapExt.gotString(request, List("type")) match {
        case "send" =>
          val send = MapExt.getMap(request, List("send"))
          var requestTemplate = MapExt.gotString(request, List("name"))
          var sendUrl = MapExt.gotString(send, List("endpoint", "url"))

          // A send with no endpoint url falls back to the request name, so the name also serves as
          // the target.
          if (sendUrl == null) sendUrl = requestTemplate
          val body = MapExt.gotString(send, List("message", "body"))

          var sendHeaders = gotHeaders(send, List("message", "headers"))
          val options = gotHeaders(send, List("endpoint", "headers"))

          val msgType = MapExt.gotString(send, List("message", "type"))
          val encoding = MapExt.gotString(send, List("message", "encoding"))

          var keepAlive = true
          // This is a def, not a val, so it is rebuilt from sendHeaders on each call and includes
          // headers merged from the component config. Each call can set keepAlive to true when a
          // Connection: keep-alive header is present. Values become strings, and any casing of
          // Content-Type is replaced by that exact key.
          def headers: LinkedHashMap[String, String] = {
            if (sendHeaders == null) null
            else {
              // todo should be checked for all parts of request
              sendHeaders map {
                case (k, v) =>
                  if (k.compareToIgnoreCase("Connection") == 0) if (v == "keep-alive") keepAlive = true
                  if (k.compareToIgnoreCase("Content-Type") == 0) "Content-Type" -> String.valueOf(v)
                  else k -> String.valueOf(v)
              }
            }
          }

          // add connector name to url if it is not set
          val sends = List(HttpConnector, KafkaConnector, JMSIBMConnector, JMSConnector)
          // didn't find prefix inside url
          if ( sends.foldLeft(true)((rez, el) => rez && !sendUrl.startsWith(el.prefix)) ) {
              // For example, with connectorName "kafka" a bare "orders" becomes "kafka:orders".
              sendUrl = connectorName + ":" + sendUrl
          }

          // A url containing the template marker becomes the requestTemplate and url stays null.
          // From then on url only records which of the two is updated when a component base url is
          // applied.
          var url:String = {
            if (sendUrl != null && sendUrl.contains(templateStr)) {
              requestTemplate = sendUrl
              null
            } else sendUrl
          }

          val componentName = MapExt.getOrElse(options, "", "componentName")

          if (sendUrl.startsWith(HttpConnector.prefix)) {
            // 'componentName' or prefixes with ':'
            var turl:String = sendUrl.drop(HttpConnector.prefix.length)
            val i = turl.indexOf(":")
            // This reads as (no http: or https: scheme and a colon present) or componentName set.
            // For example, a remainder "billing:/v1/pay" gives component "billing" and tail
            // "/v1/pay". With componentName set, the whole remainder is the tail.
            if ( !(turl.startsWith("http:") || turl.startsWith("https:")) && i != -1 || componentName.nonEmpty ) {
              // 'component' can be set as 'componentName' or as part of url with ':' at the end
              // 'component:url', 'url' and 'componentName' are mutually exclusive
              val component: String = if (componentName.nonEmpty) componentName else turl.substring(0, i)
              val tail = if (componentName.nonEmpty) turl else turl.drop(i + 1)

              val cfg = Library.httpProperties(component)
              cfg.url match {
                case Some(base) =>
                  // The configured base url is placed between the HTTP prefix and the tail. With
                  // no configured url, sendUrl keeps its component: form.
                  sendUrl = s"${HttpConnector.prefix}$base$tail"
                  if (url != null) url = sendUrl else requestTemplate = sendUrl
                case None => ()
              }

              // options and headers at endpoint
              options ++= cfg.options
              // The config's options and headers are merged over the endpoint's own, so the
              // component config wins on equal keys.
              if (sendHeaders != null) sendHeaders ++= cfg.headers
              else sendHeaders = Dict() ++ cfg.headers
            }

            val method = MapExt.gotString(options, "type")
            val status = MapExt.getOrElse(options, 200, "status")
            val http2 = MapExt.getOrElse(options, false, "http2")
            // keep-alive defaults to the http2 flag. The headers call on the next line can still
            // switch it to true through a Connection header.
            keepAlive = MapExt.getOrElse(options, http2, "keep-alive")
            val hds = headers
            val holder = MapExt.gotString(options, "holder")
            val timeout = getDuration(MapExt.got[Any](options, "timeout"), "0 ms")
            val connect_timeout = getDuration(MapExt.got[Any](options, "connectTimeout"), "0 ms")

            // This is recomputed because sendUrl may have been rewritten with the component base
            // url.
            turl = sendUrl.drop(HttpConnector.prefix.length)

            OTHttp(turl, method, status, keepAlive, holder, timeout, connect_timeout, body, hds, requestTemplate, msgType, encoding, http2 = http2)
          } else if (sendUrl.startsWith(KafkaConnector.prefix)) {
            val turl = sendUrl.drop(KafkaConnector.prefix.length)
            val hds = headers
            // A "key" header is taken out of the headers and passed as the Kafka message key. An
            // absent or empty key gives "" and leaves the headers unchanged.
            val key = if (hds != null) {
              val ret = hds.getOrElse("key", "")
              if (ret.nonEmpty) hds -= "key"
              ret
            } else ""

            val holder = MapExt.gotString(options, "holder")
            val timeout = getDuration(MapExt.got[Any](options, "timeout"), "0 ms")
            val connect_timeout = getDuration(MapExt.got[Any](options, "connectTimeout"), "0 ms")

            // The two zeros fill the positions the receive branch uses for the pulling interval
            // and the buffer size.
            OTKafka(turl, true, holder, timeout, connect_timeout, 0, 0, key, body, hds, msgType, encoding)
          } else if(sendUrl.startsWith(JMSIBMConnector.prefix)) {
            val turl = sendUrl.drop(JMSIBMConnector.prefix.length)
            OTJmsIBM(turl, SendMessage, options, body, headers, msgType, encoding)
          } else if(sendUrl.startsWith(JMSConnector.prefix)) {
            val turl = sendUrl.drop(JMSConnector.prefix.length)
            OTJms(turl, SendMessage, options, body, headers, msgType, encoding)
          } else throw ActionException(s"Undefined connector $sendUrl")
        case "receive" =>
           val receive = MapExt.getMap(request, List("receive"))
           var url = MapExt.gotString(receive, List("endpoint", "url"))

            // add connector name to url
           val receives = List(KafkaConnector, JMSIBMConnector, JMSConnector)
            // Bare URLs get the connector name. For kafka, "consumer." is inserted, so "topic"
            // becomes "kafka:consumer.topic". URLs already starting with the Kafka name are
            // rewritten to the consumer form too, unless they are in it already.
            if ( receives.foldLeft(true)((rez, el) => rez && !url.startsWith(el.prefix)) )
              if (connectorName == "kafka") url = connectorName + ":consumer." + url else url = connectorName + ":" + url
            else {
              if (url.startsWith(KafkaConnector.name) && !url.startsWith(s"${KafkaConnector.prefix}consumer.")) {
                val urlTail = url.drop(KafkaConnector.prefix.length)
                url = s"${KafkaConnector.name}:consumer.$urlTail"
              }
            }

           val options = gotHeaders(receive, List("endpoint", "headers"))
            val keepAlive = MapExt.getOrElse(options, false, "keep-alive")
            val holder = MapExt.gotString(options, "holder")
            val timeout = getDuration(MapExt.got[Any](options, "timeout"), "0 ms")
            val connect_timeout = getDuration(MapExt.got[Any](options, "connectTimeout"), "0 ms")
            // The pulling interval defaults to 1 ms, while both timeouts default to 0 ms.
            val pulling = getDuration(MapExt.got[Any](options, "pulling"), "1 ms")

            if (url.startsWith(KafkaConnector.prefix)) {
              val turl = url.drop(KafkaConnector.prefix.length)
              // A Kafka receive buffers 10 unless bufferSize is given in the endpoint headers.
              val bufferSize: Int = MapExt.getOrElse(options, 10, "bufferSize")

              OTKafka(turl, false, holder, timeout, connect_timeout, pulling, bufferSize, null, null, null)
            } else if(url.startsWith(JMSIBMConnector.prefix)) {
              val turl = url.drop(JMSIBMConnector.prefix.length)
              OTJmsIBM(turl, ReceiveMessage, options, null, null)
            } else if(url.startsWith(JMSConnector.prefix)) {
              val turl = url.drop(JMSConnector.prefix.length)
              OTJms(turl, ReceiveMessage, options, null, null)
            } else throw ActionException(s"Undefined connector in request ${MapExt.mkString(request)}")
        case "clean" =>
            // Unlike the other branches, clean takes endpoint.url from the top level of the
            // request, and only JMS and IBM JMS urls are accepted.
            val url = MapExt.getString(request, List("endpoint", "url"))

            if(url.startsWith(JMSIBMConnector.prefix)) {
              val turl = url.drop(JMSIBMConnector.prefix.length)
              OTJmsIBM(turl, CleanMessage, null, null, null)
            } else if(url.startsWith(JMSConnector.prefix)) {
              val turl = url.drop(JMSConnector.prefix.length)
              OTJms(turl, CleanMessage, null, null, null)
            } else throw ActionException(s"Unknown request type for clean ${MapExt.mkString(request)}")

        case "jdbc" =>
          val send = MapExt.getMap(request, List("jdbc"))
          var url = MapExt.getString(send, List("endpoint", "url"))

          // For example, "h2:mem:test" becomes "jdbc:h2:mem:test" before JdbcConnector.prefix is
          // stripped.
          if (!url.startsWith("jdbc:")) url = "jdbc:" + url

          val options = gotHeaders(send, List("endpoint", "headers"))

          val query = MapExt.gotString(options, "query")
          val isSelect = MapExt.getOrElse(options, true, "isSelect")
          // The name defaults to the query text. It is read before the query is removed from the
          // options, and the remaining options are passed on as a plain map.
          val name = MapExt.getOrElse(request, query, List("name"))

          options -= "query"

          val turl = url.drop(JdbcConnector.prefix.length)
          OTJdbc(turl, query, options.toMap, name, isSelect)
        case "template" =>
          val replacements = MapExt.getMap(request, List("template", "replacements"))
          OTTemplate( replacements )
        // ??? throws NotImplementedError, which the generic handler below logs and wraps in an
        // ActionException.
        case null => ???
        case _ => throw ActionException(s"Unknown request type ${MapExt.mkString(request)}")
      }
    } catch {
      // ActionExceptions pass through untouched, so errors raised by the branches are not logged
      // or wrapped a second time.
      case e: ActionException => throw e
      case e: Throwable =>
        val r = MapExt.mkString(request)
        val msg = s"Error request $r"
        // The whole request map is rendered into the message, so the log shows exactly which
        // description failed to convert.
        log.error(msg, e)
        throw ActionException(msg, e)
    }
  }
}
