/*
 * Builds message models and SimpleMessage values from test action configuration held in Dict maps.
 * Each value is either inline text (a "TEXT:" prefix or an empty string) or is passed to
 * Library.readString or Library.readBytes, and string results that contain templateStr are
 * compiled as EL against the TestContext. Headers come from an inline map, a "TEXT:" list of
 * comma-separated pairs, or a file of key=value lines. The duration helpers turn Int, Long,
 * FiniteDuration and String values into milliseconds, parsing a fallback string when no value is
 * given.
 */
package io.ot.api.model

import io.ot.{Dict, Library}
import io.ot.Library.templateStr
import io.ot.api.exception.ActionException
import io.ot.commons.session.TestContext
import io.utils.{MapExt, StrUtils}

import scala.collection.mutable
import scala.concurrent.duration.Duration
import scala.util.{Failure, Success, Try}
object ModelParser {
  /**
   * Returns the headers unchanged; resolveHeaders and createSimpleMessage both pass their headers
   * through it.
   */
  def renderHeaders(headers:  Map[String, String]): Map[String, String] = {
    headers
  }
  def renderExpression(expression:  String): String = {
    expression
  }
  /**
   * The result is Any because a "byte" message yields the bytes from Library.readBytes, while any
   * other type yields a string read with the message encoding.
   */
  def resolveTestMessageBody(message:  MessageModel): Any = {
    resolveValueOrElse(message.body
      , inputValue => inputValue, inputValue => {
        if ("byte".equals(message.msgType)) { Library.readBytes(inputValue) }
        else {
          renderExpression(Library.readString(inputValue, message.encoding))
        }
      })
  }
  def resolveTestMessageHeaders(message:  MessageModel): Map[String, String] = {

    message.headers match {
      case Some(headers) =>
        // A non-empty file name wins over inline headers; the file is decoded with the message
        // encoding, comment lines are skipped, and for a repeated key toMap keeps the later line.
        if (!headers.file.isEmpty) {
          val fileContent = new String(Library.readBytes(headers.file), message.encoding)
          
          (for {
            line <- fileContent.linesIterator
            if !StrUtils.UberStr(line).isComment()
            header <- StrUtils.UberStr(line).toHeaderValuePair("=")
          } yield header).toMap
        } else {
          headers.headers
        }
      case None =>
        Map.empty[String, String]
    }
  }

  def resolveHeaders(message: Option[MessageModel]): Map[String, String] = {
    message match {
      case Some(value) => renderHeaders(resolveTestMessageHeaders(value))
      case None => throw new ActionException("no message")
    }
  }

  /**
   * For example, "TEXT:abc" returns "abc" as is, with no template step; any other non-empty value
   * is read first, and an EL compile failure becomes an ActionException carrying its message.
   */
  def resolveValue(str: String, testContext: TestContext): String = {
    resolveValueOrElse(str
      , inputValue => inputValue, inputValue => {
        val r = Library.readString(inputValue)
        if ( r.contains(templateStr)) {
          io.ot.commons.session.el.ElCompiler.compile[String](r)(testContext) match {
            case io.ot.commons.validation.Success(v) => v
            case io.ot.commons.validation.Failure(message) => throw new ActionException(message)
          }
        } else r
      }
    )
  }

  // values prefixed with "TEXT:" (or empty) are inline; anything else goes to elseFunc
  def resolveValueOrElse[T](input: String, defaultFunc: String=>T, elseFunc: String=>T): T = {
    // "TEXT:" is five characters, so drop(5) removes exactly the prefix; an empty input also takes
    // this branch and yields "".
    if (!input.startsWith("TEXT:") && !input.isEmpty) {
      elseFunc(input)
    } else {
      defaultFunc(input.drop(5))
    }
  }
  /**
   * A null body at message.body means the last response held by the TestContextImpl is reused,
   * with no headers read.
   */
  def resolveMessage(action: Dict, testContext: TestContext): SimpleMessage[_] =
    MapExt.gotString(action, List("message", "body")) match {
    case b:String=>
      val body = resolveValue(b, testContext)
      val h = gotHeaders(action, List("message", "headers"))
      // gotHeaders returns null when no headers are present, so null here means an empty header
      // map.
      val headers = if (h != null) h.view.mapValues(v=>v.asInstanceOf[String]).toMap else Map.empty[String, String]

      SimpleMessage[Any](body = body, headers = headers)
    case null =>
      testContext.asInstanceOf[io.ot.TestContextImpl]._response

  }

  /**
   * tc defaults to null, so a missing message with no context always throws.
   */
  def resolveMessageModel(message: Option[MessageModel], tc: TestContext = null): SimpleMessage[_] = {
    message match {
      case Some(msg) => ModelParser.createSimpleMessage(resolveTestMessageBody(msg)

        , resolveTestMessageHeaders(msg))
      case None =>
        // fall back to the last response held by the test context
        if (tc != null && !tc.asInstanceOf[io.ot.TestContextImpl].noResponse) tc.asInstanceOf[io.ot.TestContextImpl]._response
          else throw new ActionException("Missing message to send")
    }
  }

  /**
   * "5s" gives 5000; "1500" has no unit, so Duration fails and toLong gives 1500; a string
   * containing templateStr is returned unchanged; null parses alter instead.
   */
  def getDuration(a:Any, alter: String): Any = a match {
    case i: Int=>i.toLong
    case l:Long=>l
    case d: scala.concurrent.duration.FiniteDuration => d.toMillis
    case s: String =>
      if (s.contains(templateStr)) s
      else {
        Try(Duration(s).toMillis) match {
          case Failure(exception) => s.toLong
          case Success(value) => value
        }
      }
    case null => Duration(alter).toMillis
  }
  /**
   * Same conversions as getDuration, except that FiniteDuration values and template strings have
   * no case here.
   */
  def getDur(a:Option[Any], alter: String): Long= a match {
    case None => Duration(alter).toMillis
    case Some(v) => v match {
      case i: Int=>i.toLong
      case l:Long=>l
      case s: String=> Try (Duration(s).toMillis) match {
        case Failure(exception) => s.toLong
        case Success(value) => value
      }
    }
  }
  /**
   * "TEXT:a=1,b=2" becomes Dict(a -> 1, b -> 2); a plain Map is copied into a new Dict.
   */
  def gotHeaders(request:Dict, path: List[String]): Dict = {
    val h = MapExt.got[Any](request, path)
    h match {
      case d: Dict => d
      case dict: Map[String, Any] => Dict() ++ dict
      case str:String =>
        if (str.startsWith("TEXT:")) {
          val a =str.drop(5).split(",").map  {str=>
            val pair = str.split("=")
            pair(0)->pair(1)
          }.toMap
          Dict() ++ a
        } else
          throw ActionException(s"Undefined type $h of headers on path $path\n in request ${MapExt.mkString(request)}")
      case null=> null
      case other => throw ActionException(s"Undefined type $other of headers on path $path\n in request ${MapExt.mkString(request)}")

    }
  }
  def parseHeaders(config:Dict): Option[MessageHeadersModel ]= {
    config.get("headers") match {
      case Some(headers) =>
        // The cast expects the config loader to have stored the headers as a LinkedHashMap of
        // strings.
        val h:Map[String, String] = headers.asInstanceOf[mutable.LinkedHashMap[String, String]].toMap
        Some(MessageHeadersModel(
          headers = h
        ))
      case None => None
    }
  }
  def parseMessageConf(config:Dict): MessageModel = {
    val msgHeader = parseHeaders(config)

    // Defaults: body "" (which later resolves inline to ""), type "str" and encoding "UTF-8".
    MessageModel(msgHeader, MapExt.getOrElse(config, "", "body"), MapExt.getOrElse(config, "str", "type")
      , MapExt.getOrElse(config, "UTF-8", "encoding")
    )
  }
  def notNullOrElse[T](testValue: Any, elseValue:T):T = testValue match {
    case null => elseValue
    case  _ =>
      testValue.asInstanceOf[T]
  }
  def nullToOption[T]( testValue: T): Option[T] = testValue match {
    case null => None
    case v =>
      Some (v)
  }
  /**
   * A String body keeps a String-typed message, while any other body is typed as Any.
   */
  def createSimpleMessage(body: Any, headers: Map[String, String]): SimpleMessage[_] = {
    val renderedHeaders = renderHeaders(headers)
    body match {
      case s:String => SimpleMessage(s, renderedHeaders)
      case o => SimpleMessage[Any](o, renderedHeaders)
    }
  }
}
