/*
 * Defines a test context: an insertion-ordered mutable map of named variables, the latest
 * response, and typed lookups built on MapExt.getOption. Implementations supply storage, logging,
 * writes, copying and response storage. The updateResponse methods store a response and, when a
 * "holder" header names a variable, also copy the body and the headers into the variables. The
 * companion holds default hook functions and parses a response body into JSON.
 */
package io.ot.commons.session

import java.io.InputStream
import java.nio.charset.Charset

import org.apache.pekko.event.LoggingAdapter

import scala.collection.mutable.LinkedHashMap
import scala.reflect.ClassTag

import com.fasterxml.jackson.databind.JsonNode

import io.ot.Library.noVarError
import io.ot.api.exception.ActionException
import io.ot.api.model.SimpleMessage
import io.ot.commons.validation.Validation
import io.utils.LogColors._
import io.utils.MapExt
import io.utils.MapExt.mkString
import io.utils.StrUtils.toKeyValueString

trait TestContext {
  def log: LoggingAdapter

  def logger: LoggingAdapter = log

  def variables: LinkedHashMap[String, Any]

  def response: SimpleMessage[_]

  def status: Int

  /**
   * The fallback v is returned only when getOption finds nothing, and it is never stored.
   */
  def getOrElse[T: ClassTag](key: String, v: T): T =
    getOption[T](key) match {
      case Some(value) => value
      case _ => v
    }

  def del(key: String): Unit

  def newInstance(): TestContext

  def cl: TestContext

  // get any version of the raw value
  def any(key: String): Any = {
    try{
      MapExt.getOption[Any](key, variables).get
    }catch{
      // Any Throwable, including the one from get on a missing key, lands here: with noVarError
      // set it logs and throws ActionException, otherwise it returns placeholder text, so key "id"
      // gives the string "${id}".
      case e:Throwable=>
        if(noVarError){
          val l = mkString(variables)
          val msg = s"There is't the key '$key' in the context ${this} ${l}"
          log.error(msg, e)
          throw ActionException(msg)
        }else{
          "${" + s"$key" + "}"
        }
    }

  }

  /**
   *
   * get a string version of any variable or whole class
   * @throws "if no variable in the map"
   */
  def apply[T : ClassTag](key: String): T = {
    // Unlike any, a missing key always throws, and the error is logged without a cause.
    MapExt.getOption[T](key, variables) match {
      case Some(value) =>
        value
      case _ =>
        val l = mkString(variables)
        val msg = s"There is't the key '$key' in the context ${this} ${l}"
        log.error(msg)
        throw ActionException(msg)
    }
  }

  /**
   * get a string version of any variable or whole class
   */
  def got[T: ClassTag](key: String): T = {
    // A missing key gives null instead of an exception.
    getOption[T](key) match {
      case Some(value) =>
        value
      case _ =>
        null.asInstanceOf[T]
    }

  }

  def getOption[T:ClassTag](key:String) = MapExt.getOption[T](key,variables)

  /** Alias of putOrUpdateVariable */
  def update(key:String,v:Any):Unit = putOrUpdateVariable(key, v)

  def putOrUpdateVariable(key: String, value: Any): Unit

  def put(name: String, value: String): Unit = putOrUpdateVariable(name, value)

  def putOrUpdateVariables(values:Map[String,Any]): Unit

  /**
   * The by-name default runs only when the key is absent, and the cast to B1 is unchecked.
   */
  def getVariableOrElse[B1](key: String)(function: => B1): B1 ={
    variables.getOrElse(key,function).asInstanceOf[B1]
  }

  def idResponse: Long

  def setResponse(response: SimpleMessage[_]): Unit

  def putMessage(message: String):Unit={
    setResponse(SimpleMessage(message))
  }

  /**
   * With holder "resp", the body as a String goes to "resp" and the headers, joined with ";", go
   * to "resp_headers" through variables.put directly.
   */
  def updateResponse(headers: Map[String, String], response: SimpleMessage[_]) = {
    setResponse(response)
    headers.get("holder") match {
      case Some(holder) =>
        putOrUpdateVariable(holder, response.getBody(classOf[String]))
        val messageHeaders = toKeyValueString(response.headers.toMap, ";")
        variables.put(s"${holder}_headers", messageHeaders)
      case _ =>
    }
  }

  /**
   * The holder value is cast to String for the body key, while the "_headers" key uses its string
   * form.
   */
  def updateResponse(headers: scala.collection.mutable.LinkedHashMap[String, Any], message: SimpleMessage[_]) = {
    this.setResponse(message)
    headers.get("holder") match {
      case Some(holder) =>
        putOrUpdateVariable(holder.asInstanceOf[String], message.getBody(classOf[String]))
        val messageHeaders = toKeyValueString(message.headers.toMap, ";")
        variables.put(s"${holder}_headers", messageHeaders)
      case _ =>
    }
  }

  /**
   * Each call builds a new immutable copy, so later writes are not seen in an earlier result.
   */
  def attributes: Map[String, Any] = variables.toMap

  def sessionAttribute(name: String) = SessionAttribute(this, name)

  /**
   * Adds or replaces the entry and returns this for chaining, and it logs at info level only when
   * debug is enabled.
   */
  def set(key: String, value: Any): TestContext = {
    (variables += (key -> value))
    log.isDebugEnabled match {
      case true =>
        val str = mkString(value)
        log.info(s"${LWHITE}set ${key} = ${str}${LRESET}")
      case _ =>
    }
    this
  }
}

object TestContext {
  val Identity: TestContext => TestContext = identity
  val NothingOnExit: TestContext => Unit = _ => ()

  /**
   * For example, "req" gives "timestamp.req".
   */
  def timestampName(counterName: String): String = "timestamp." + counterName

  /**
   * The body stream and the charset are evaluated before safeParse runs, so an error from getBody
   * or Charset.forName is thrown and not returned as a Validation.
   */
  def toJson(response: SimpleMessage[_]): Validation[JsonNode] =
    io.ot.Library.defaultJsonParsers.safeParse(response.getBody(classOf[InputStream]), Charset.forName(response.encoding))
}
