/*
 * Holds the state of one test run: a variable dictionary and the latest response message, with
 * XPath, JsonPath and regex queries over that response. The XML and JSON forms of the response are
 * parsed on first use and cached, and format records which cache was filled. setResponse and
 * responseClear read format to drop that cache, so a new message is parsed again on the next
 * query. Variables are stored through MapExt helpers, and nested maps are first rebuilt through a
 * fresh context by canonVar. cl and newInstance make copied or empty contexts that use the same
 * logger supplier.
 */
package io.ot

import _root_.io.ot.api.model.SimpleMessage
import _root_.io.ot.commons.session.TestContext
import _root_.io.ot.commons.validation.{Failure, Success}
import _root_.io.ot.commons.xpath.XmlParsers.parse
import _root_.io.utils.{LogColors, MapExt}
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node._
import net.sf.saxon.s9api.{XdmNode, XdmValue}
import org.apache.pekko.event.LoggingAdapter

import java.io.InputStream
import java.nio.charset.Charset
import java.util
import java.util.regex.Pattern
import scala.collection.mutable
import scala.collection.mutable.HashMap

  class TestContextImpl(private val _log: () => LoggingAdapter) extends TestContext:

    /**
     * Copy constructor: variables are cloned through MapExt.clone, but the response object is
     * shared, while the parsed caches, format, namespaces and the response counter start fresh.
     */
    def this(src: TestContextImpl, log: () => LoggingAdapter) =
      this(log)
      _variables = MapExt.clone(src._variables)
      _response = src._response

    /**
     * Starts with a clone of the given variables and no response, so any response query throws
     * until setResponse is called.
     */
    def this(variables: Dict, log: () => LoggingAdapter) =
      this(log)
      _variables = MapExt.clone(variables)

    /**
     * The supplier is called on every access, so each log call gets whatever adapter it returns at
     * that moment.
     */
    override def log: LoggingAdapter = _log()
    var _variables: Dict = Dict.empty
    override def variables: Dict = _variables
    var _response: SimpleMessage[_] = null
    override def response: SimpleMessage[_] = _response
    private var _json: JsonNode = null
    private var _xml: XdmNode = null
    var namespaces: Map[String, String] = Map.empty

    var result: Any = _
    /**
     * Text means no parsed form is cached; Xml or Json tells resetFormat which cache to drop.
     */
    var format: Format = Format.Text

    /**
     * Вернуть XML документ для обработки в XPath
     *
     * @return XML документ
     */
    def xml: XdmNode =
      // Parsing runs once per response; the body is read as a stream and decoded with the charset
      // named by the response encoding.
      if _xml == null then
        _xml = noResponse match
          case true => throw api.exception.ActionException("no message to get status")
          case false => parse(_response.getBody(classOf[InputStream]), Charset.forName(_response.encoding))
        format = Format.Xml
      _xml

    /**
     * Вернуть JSON документ для обработки в JsonPath
     *
     * @return JSON документ
     */
    def json: JsonNode =
      if _json == null then
        // TestContext.toJson reports through Success/Failure; a Failure becomes an ActionException
        // carrying its error, and nothing is cached.
        val ret = noResponse match
          case true => throw api.exception.ActionException("no message to get status")
          case false => TestContext.toJson(_response)
        ret match
          case Failure(error) => throw api.exception.ActionException(error)
          case Success(value) =>
            _json = value
            format = Format.Json
      _json

    /**
     * Преобразование в scala-тип
     *
     * @param jsonNode ответ в разобранном виде
     * @return объект scala
     */
    def jsonValue(jsonNode: JsonNode): Any = jsonNode.getNodeType match
      // Arrays become a java.util.Vector whose elements are converted recursively; objects become
      // a Dict; missing and null nodes both become null.
      case JsonNodeType.ARRAY =>
        val a = jsonNode.asInstanceOf[ArrayNode]
        val i = a.elements()
        val ret = new util.Vector[Any]()
        while (i.hasNext) ret.add(jsonValue(i.next()))
        ret
      case JsonNodeType.BINARY =>
        val b = jsonNode.asInstanceOf[BinaryNode]
        b.binaryValue()
      case JsonNodeType.BOOLEAN =>
        jsonNode.asBoolean
      case JsonNodeType.MISSING =>
        null
      case JsonNodeType.NULL =>
        null
      case JsonNodeType.NUMBER =>
        val n = jsonNode.asInstanceOf[NumericNode]
        // The checks run in order: a LongNode gives Long, an IntNode gives Int, a decimal node
        // gives a Scala BigDecimal and a short node is widened to Int; any other numeric node
        // falls back to its text.
        if (n.isLong) jsonNode.asLong
        else if (n.isInt) jsonNode.asInt
        else if (n.isBigDecimal) BigDecimal(jsonNode.decimalValue())
        else if (n.isBoolean) jsonNode.asBoolean
        else if (n.isFloat) jsonNode.floatValue()
        else if (n.isDouble) jsonNode.doubleValue()
        else if (n.isShort) jsonNode.intValue()
        else jsonNode.asText
      case JsonNodeType.OBJECT =>
        val n = jsonNode.asInstanceOf[ObjectNode]
        var ret = Dict[String, Any]()
        val i = n.fieldNames()
        while (i.hasNext)
          val name = i.next();
          ret += (name -> jsonValue(n.get(name)))
        ret
      case JsonNodeType.POJO =>
        val n = jsonNode.asInstanceOf[POJONode]
        // POJO nodes have no conversion and stop the action with an ActionException.
        throw api.exception.ActionException(s"Как обрабатывать JsonNodeType.POJO: ${n.getPojo}?")
      case JsonNodeType.STRING =>
        jsonNode.asText

    /**
     * Обработка JsonPath-выражения
     *
     * @param query запрос
     * @param limit кол-во фильтруемых элементов
     * @return список сериализуемых значений
     */
    def jsonPath(query: String, limit: FirstAndAll | Int): Any =
      // Exactly one match is returned as a bare value and the limit is ignored; otherwise a Vector
      // holds at most limit values. For example, three matches with First give a Vector of one,
      // with 2 they give two, and no match gives an empty Vector.
      _root_.io.ot.jsonpath.JsonPath.query(query, json) match
        case Left(e) => throw api.exception.ActionException(e.reason)
        case Right(it) =>
          val value = it.toList
          if (value.length == 1) jsonValue(value.head)
          else
            val ret = new util.Vector[Any]()
            val max = limit match
              case FirstAndAll.First => 1
              case FirstAndAll.All => value.length
              case n: Int => n
            var i = 0
            var v = value
            while (v.nonEmpty && i < max)
              ret.add(jsonValue(v.head))
              v = v.tail
              i += 1
            ret

    /**
     * Обработка XPath-выражения
     *
     * @param limit кол-во фильтруемых элементов
     * @return список сериализуемых значений
     */
    def xPath(xpath: String, limit: FirstAndAll | Int, namespaces: Map[String, String] = Map.empty): Serializable =
      // Uses the namespaces argument, not the namespaces field, and reads each result item as its
      // string value; it returns a single string or a capped Vector, following the same rule as
      // jsonPath.
      val value: XdmValue = Library.defaultXmlParsers.evaluateXPath(xpath, namespaces, xml)

      if (value.size() == 1)
        value.itemAt(0).getStringValue
      else
        val ret = new util.Vector[Serializable]()
        val max: Int = limit match
          case FirstAndAll.First => 1
          case FirstAndAll.All => value.size()
          case n: Int => n
        var i = 0
        while (i < value.size() && i < max)
          ret.add(value.itemAt(i).getStringValue)
          i += 1
        ret

    /**
     * Проверка, что сообщение не содержит данных
     *
     * @return true - нет данных, false - есть
     */
    def noResponse: Boolean = _response == null

    /**
     * Проверка, что сообщение содержит данные
     *
     * @return true - есть данные, false - нет данных
     */
    def responseNonEmpty: Boolean = _response != null

    /**
     * format is set back to Text first, and then only the cache named by the previous format is
     * dropped; dropping XML also empties the namespaces field.
     */
    private def resetFormat(): Unit =
      val current = format
      format = Format.Text
      if current != Format.Text then
        if current == Format.Xml then
          _xml = null
          namespaces = Map.empty
        else
          _json = null

    /**
     * Очистить контекст ответа
     */
    def responseClear(): Unit =
      _response = null
      resetFormat()

    /**
     * Вычисление регулярного выражения
     *
     * @param pattern   регулярное выражение
     * @param limit     сколько вычислять:
     *                    первое значение (First)
     *                    все значения (All)
     *                    указанное кол-во (Int)
     * @return список значений
     */
    def regex(pattern: String, limit: FirstAndAll | Int): util.Vector[String] =
      // Always returns a Vector, even for a single match. For example, on body "a1b2c3" the
      // pattern \d with limit 2 gives ["1","2"], All gives all three, and a limit of 0 or below
      // gives an empty Vector.
      if noResponse then throw api.exception.ActionException("no message to get status")
      val cp: Pattern = Library.defaultPatterns.compilePattern(pattern)
      val matcher = cp.matcher(_response.string)
      var max: Int = limit match
        case FirstAndAll.First => 1
        case FirstAndAll.All => Int.MaxValue
        case n: Int => n
      val ret = new util.Vector[String]()
      while (matcher.find() && max > 0)
        ret.add(matcher.group())
        max -= 1
      ret

    override def status: Int =
      if noResponse then throw api.exception.ActionException("no message to get status")
      _response.status

    var _idResponse: Long = 0
    override def idResponse: Long = _idResponse

    /**
     * Replacing the response clears the cached parsed form and increments idResponse, so a caller
     * can compare ids to see whether a new message has arrived.
     */
    override def setResponse(response: SimpleMessage[_]): Unit =
      _response = response
      resetFormat()
      _idResponse += 1

      // Logging is guarded by the debug check but written at info level.
      if log.isDebugEnabled then
        val str = MapExt.mkString(response.string)
        log.info(s"${LogColors.LWHITE}set response, id ${_idResponse}: ${str}${LogColors.LRESET}")

    /**
     * Установка переменной и значения
     *
     * @param name  имя переменной
     * @param value значение
     */
    override def putOrUpdateVariable(name: String, value: Any): Unit =
      if log.isDebugEnabled then
        val str = MapExt.mkString(value)
        log.info(s"${LogColors.LWHITE}set $name = $str${LogColors.LRESET}")
      MapExt.putOrUpdateVariable(name, value, _variables)

    /**
     * Nested mutable HashMaps and immutable Maps are rebuilt recursively as the variable map of a
     * fresh context, so stored maps share one representation; any other value is returned
     * unchanged.
     */
    def canonVar(v: Any): Any = v match
      case map: mutable.HashMap[String, Any] => canonContext(map)
      case map: Map[String, Any] => canonContext(map)
      case other => other

    def canonContext(vars: Map[String, Any]): mutable.Map[String, Any] =
      // The fresh context starts without variables, so its map holds only the entries given here.
      val c = newInstance()
      for (k, v) <- vars do
        c.putOrUpdateVariable(k, canonVar(v))
      c.variables

    def canonContext(vars: HashMap[String, Any]): mutable.Map[String, Any] =
      val c: TestContext = newInstance()
      for (k, v) <- vars do
        c.putOrUpdateVariable(k, canonVar(v))
      c.variables

    /**
     * Установка переменных
     *
     * @param vars переменные
     */
    override def putOrUpdateVariables(vars: Map[String, Any]): Unit =
      // Each entry is canonicalised and written first through putOrUpdateVariable, which also logs
      // it, and then straight through MapExt.
      for ((k, v) <- vars)
        putOrUpdateVariable(k, canonVar(v))
        MapExt.putOrUpdateVariable(k, canonVar(v), _variables)

      if log.isDebugEnabled then
        // The summary prints the original values, one line per key, not the canonicalised ones.
        val str = vars
          .map((key, value) => s"set $key = ${MapExt.mkString(value)}")
          .mkString("\n")
        log.info(s"${LogColors.LWHITE}$str${LogColors.LRESET}")

    /**
     * Удаляет переменную
     *
     * @param name имя переменной
     */
    override def del(name: String): Unit =
      MapExt.del(name, _variables)

    override def newInstance(): TestContext =
      // An empty context that shares only the logger supplier.
      TestContextImpl(_log)

    override def cl: TestContext =
      // A copy through the copy constructor: cloned variables, same response object.
      TestContextImpl(this, _log)
