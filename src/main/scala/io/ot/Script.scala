package io.ot

import io.ot.api.{OTHttp, OTJdbc, OTKafka, OTRequest, ThinkTime}
import io.ot.api.exception.ActionException
import io.ot.builder.Load
import io.ot.commons.session.TestContext
import io.ot.executors.{HttpConnector, JdbcConnector, KafkaConnector}
import io.ot.stats.GatlingConfiguration
import io.utils.{AnyExtension, MapExtension}
import io.utils.MapExt
import io.utils.AnyExt
import io.ot.branching.ScriptSteps
import io.ot.Library._
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem, Behavior, DispatcherSelector}
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.scaladsl.AskPattern._
import org.apache.pekko.actor.typed.scaladsl.adapter._
import org.apache.pekko.event.LoggingAdapter
import org.apache.pekko.util.Timeout
import org.slf4j.LoggerFactory

import java.io.IOException
import java.net.URL
import java.nio.file.{Files, Paths}
import java.time.format.DateTimeFormatter
import java.time.LocalDate
import java.util.Vector
import scala.collection.mutable
import scala.concurrent.duration.*
import scala.concurrent.Await
import scala.io.Source
import scala.reflect.ClassTag
import scala.util.*


/**
 * a class for constructing load scenarios
 */
trait Script extends CommonValues with ScriptSteps with AnyExtension with MapExtension {
  import scala.language.implicitConversions

  /**
   * Актуальное логгирование через SLF4J для подсистемы генерации нагрузки
   */
  val _log = LoggerFactory.getLogger(getClass)

  /**
   * Routes the adapter to SLF4J; warning and info report enabled, so their filtering is left to
   * SLF4J.
   */
  val _la: LoggingAdapter = new LoggingAdapter {

    override def isErrorEnabled: Boolean = _log.isErrorEnabled

    override def isWarningEnabled: Boolean = true

    override def isInfoEnabled: Boolean = true

    override def isDebugEnabled: Boolean = _log.isDebugEnabled

    override protected def notifyError(message: String): Unit = _log.error(message)

    override protected def notifyError(cause: Throwable, message: String): Unit = _log.error(message, cause)

    override protected def notifyWarning(message: String): Unit = _log.warn(message)

    override protected def notifyInfo(message: String): Unit = _log.info(message)

    override protected def notifyDebug(message: String): Unit = _log.debug(message)
  }

  /**
   * Before a runner is bound, logging goes through the SLF4J adapter.
   */
  def log: LoggingAdapter = if (__h.scriptRunner==null) _la else __h.scriptRunner.log

  /**
   * different helper members
   */
  def __log: LoggingAdapter = log

  /**
   * Built during trait initialisation; HelpScript reads name from this script while constructing.
   */
  val __h = new HelpScript(this)

  val compileString: Boolean = true

  val _rand = new scala.util.Random()

  def configuration: GatlingConfiguration = Client.configuration

  /*
   init and load scenarios defenition
   */
  def nextLoadStep(): Unit = __h.nextLoadStep()

  def showStep: String = __h.showStep

  def isLoadStepsEnd: Boolean = __h.isLoadStepsEnd

  def nextInitStep(): Unit = __h.nextInitStep()

  def isInitStepsEnd: Boolean = __h.isInitStepsEnd

  def _start(scriptRunner: Scripter): Unit = __h._start(scriptRunner)

  def subStart():Unit = __h.subStart()
  /**
   * initialize the user session task on a restart inside the stopUser method, only if it is declared
   */
  def _stoppedInit(): Unit = __h._stoppedInit()

  /**
   * текущий запрос к шагу сценария
   */
  def coLoad: OTRequest = __h.coLoad

  def coInit: OTRequest = __h.coInit
  // end

  /**
   * сценарий нагрузки
   */
  def load: Load

  val openedDs = mutable.Buffer[FDS]()
  /**
   * параметры выполнения теста - вход/выход в/из него, хранение переменных на время выполнения
   * инициализируется при каждом новом запуске сценария
   *
   */
  var tc: TestContext = null
  /**
   * test not started yet
   */
  def INIT: Int = __h.scriptRunner.INIT
  /**
   * test is initing
   */
  def OPEN: Int = __h.scriptRunner.OPEN
  /**
   * test is running
   */
  def RUN: Int = __h.scriptRunner.RUN
  /**
   * the current state of the test: INIT, OPEN, RUN
   */
  def state: Int = __h.scriptRunner.state
  /**
   * requests per second
   */
  def rps: Double = __h.scriptRunner.rps
  /**
   * requests per hour
   */
  def rph: Double = __h.scriptRunner.rps * 3600
  /**
   * пейсинг - минимальный интервал в милисекундах
   * между запросами одного виртуального пользователя.
   */
  def pacing: Double = __h.scriptRunner.pacing / 1E6

  /**
   * ответ на выполненный (пришедший) запрос
   */
  def result: Any = tc.asInstanceOf[TestContextImpl].result

  /**
   * get session value as Either
   *
   * @param key key of value in session
   * @tparam T type of value
   * @return Either error or key value
   */
  def tco[T](key: String)(implicit ct: ClassTag[T]): Either[String, T] = tc.getOption[T](key)match{
    // A missing key is returned as Left with a message instead of throwing.
    case Some(v)=>Right(v)
    case None=>Left(s"Переменная '$key' отсутствует в контексте теста (сессии)!")
  }

  val _failedChecks = mutable.Buffer[String]()

  /**
   * останавливает выполнение текущего скрипта для текущего пользователя
   *
   * @return прекращение выполнения пользовательской сессии
   */
  def stopUser(): OTRequest = {
    // Stops without reOpen and jumps to the end of the load steps here and in enclosing scripts;
    // empty sends nothing to the server.
    __h.stop()
    __h.setGotoEnd()
    empty
  }

  /**
   * exits from scenario without stopping user thread<br>
   * выходит из сценария без остановки потока пользователя
   *
   * @return empty request
   */
  def exitHere(): OTRequest = {
    // Leaves the scenario but sets no stop flag.
    __h.setGotoEnd()
    empty
  }

  /**
   * выход из тестового сценария
   *
   * @return пустой запрос
   */
  def close(): OTRequest = {
    // Same as stopUser but with reOpen set, so the user session is marked to be reopened.
    __h.stop(true)
    __h.setGotoEnd()
    empty
  }

  /**
   * остановка всего теста
   *
   * @param message  сообщение, записываемое в лог, как причина остановки теста
   * @param crash    флажок ошибки для завершения теста
   */
  def stopTest(message: String, crash: Boolean = false): OTRequest = {
    __h.stop()
    __h.setGotoEnd()
    // In addition to stopping this user, asks the client to stop the whole test.
    __h.scriptRunner.client ! Client.Stopping(message, crash)
    empty
  }

  /**
   * call n (index of current iteration)
   *
   * @return n - номер итерации с которой был запущен скрипт (если не было вложения скриптов, то 0)
   */
  def callIndex:Long={
    // 0 at top level; inside a nested script, the enclosing script's curRange.
    __h.topScript match{
      case Some(top)=>top.__h.curRange
      case None=>0
    }
  }
  /**
   * Вывод в лог полученного сообщения
   */
  def showMessage(): Unit = {
    if ((__h.scriptRunner.state == __h.scriptRunner.RUN) && log.isDebugEnabled) {
      if (!tc.asInstanceOf[TestContextImpl].responseNonEmpty)
        log.debug("нет сообщения")
      else {
        showHeaders()
        val m = tc.asInstanceOf[TestContextImpl]._response
        val b = m.getBody(classOf[String])
        log.debug(s"Сообщение: $b")
      }
      log.debug("==========================================")
    }
  }

  /**
   * Вывод в лог полученных заголовков ответа
   */
  def showHeaders(): Unit = {
    if ((__h.scriptRunner.state == __h.scriptRunner.RUN) && log.isDebugEnabled) {
      log.debug(s">>> ${__h.showStep} Заголовки:")
      if (!tc.asInstanceOf[TestContextImpl].responseNonEmpty)
        log.debug("нет сообщения")
      else
        tc.asInstanceOf[TestContextImpl]._response.headers.foreach { case (k, v) => log.debug(s"$k -> $v") }
      log.debug("конец")
    }
  }

  @throws[IOException]
  def readBytes(fileName: String): Array[Byte] =
    Files.readAllBytes(Paths.get(fileName))

  def getStatus: Int = tc.status
  def testerNum: Int = __h.scriptRunner.testerNum
  def getConfValue(key: String): Any = vars(key)

  /**
   * pause
   *
   * @param duration pause duration
   * @return ThinkTime - as empty request
   */
  def thinkTime(duration: FiniteDuration): OTRequest = {
    ThinkTime(duration)
  }

  def lrb(varName: String, lb: String, rb: String): Unit = tc.update(varName,lrb(lb, rb))

  /**
   * возврат значения между заданными подстроками в теле сообщения
   *
   * @param lb левая подстрока
   * @param rb правая подстрока
   * @return значение между lb и rb
   */
  def lrb(lb: String, rb: String): String = {
    // Throws AssertionError without a response and ActionException when a bound is missing, rather
    // than recording a failed check.
    assert(tc.asInstanceOf[TestContextImpl].responseNonEmpty, "Нет ответа!")
    val m = tc.asInstanceOf[TestContextImpl]._response
    val b = m.getBody(classOf[String])
    val beg = b.indexOf(lb)
    if (beg == -1) throw ActionException(s"Подстрока '$lb' не найдена в ответе: $b")
    // rb is searched only after lb, e.g. body "a[x]b" with "[" and "]" gives "x"; only the first
    // pair is used.
    val end = b.indexOf(rb, beg + lb.length)
    if (end == -1) throw ActionException(s"Подстрока '$rb' не найдена после '$lb' в ответе: $b")
    b.substring(beg + lb.length, end)
  }

  /**
   * возврат массива значений между заданными подстроками в теле сообщения
   *
   * @param lb левая подстрока
   * @param rb правая подстрока
   * @return массив значений между lb и rb
   */
  def alrb(lb: String, rb: String): Array[String] = {
    // Collects every non-overlapping pair, e.g. "[a][b]" gives a and b; stops at the first lb
    // without a later rb.
    val ret = mutable.Buffer[String]()
    var start = 0
    var beg, end = 0
    val m = tc.asInstanceOf[TestContextImpl]._response
    val b = m.getBody(classOf[String])
    while (beg >= 0 && end >= 0) {
      beg = b.indexOf(lb, start)
      if (beg != -1) {
        end = b.indexOf(rb, beg + lb.length)
        if (end != -1) {
          ret += b.substring(beg + lb.length, end)
          // Resumes after rb, so the next lb is searched past the closing bound.
          start = end + rb.length
        }
      }
    }
    ret.toArray
  }

  /**
   * message is evaluated only on failure; okMessage is written at info level only when debug is
   * enabled.
   */
  def _assert(assertion: Boolean, message: => String, okMessage: String="") : Boolean ={
    if(!assertion) _failedChecks += message
    else if(okMessage.nonEmpty && log.isDebugEnabled)
      log.info(okMessage)
    assertion
  }

  /**
   * Failures go to _failedChecks instead of throwing and surface at asserts(). op true skips
   * checks; false or "exists" requires a value. Returns the result, or null if the query itself
   * fails.
   */
  def jsonpath(query: String, op: Any = false, expected: Any = null, saveAs: String = "", limit: Any = FirstAndAll.First): Any = {
    Try(tc.asInstanceOf[TestContextImpl].jsonPath(query, limit.asInstanceOf[FirstAndAll | Int])) match {
      case Failure(exception) =>
        _failedChecks += s"Error in JSON path '$query': ${exception.getMessage}"
        null
      case Success(rez)=>
        // Only null or an empty Vector count as missing; an empty string counts as present.
        val nonEmpty = rez match {
          case null => false
          case v: Vector[?] => !v.isEmpty
          case _ => true
        }
        // The result is saved whether or not the check below passes.
        if (saveAs.nonEmpty)
          tc.update(saveAs, rez)
        checkOp(op) match {
          case true =>
          case false | "exists" =>
            if (nonEmpty) {
              if (log.isDebugEnabled)
                log.info(s"JSON path '$query' exists in the response")
            }
            else
              _failedChecks += s"JSON path '$query' is missing in the response!"
          case "not exists" =>
            if (nonEmpty)
              _failedChecks += s"JSON path '$query' is present in the response!"
            else if (log.isDebugEnabled)
              log.info(s"JSON path '$query' is missing in the response")
          case op: String =>
            var done = false
            // done means the outcome is already decided; string and numeric expected values go on
            // to the operator comparison.
            var r = expected match {
              // comparison with null checks only the presence of the value
              case null if op == "==" || op == "!=" =>
                done = true
                if (nonEmpty) op != "==" else op == "=="
              case _: String => true
              case ex: Seq[?] if op == "in" || op == "not in" =>
                done = true
                if (op == "in") ex.contains(rez) else !ex.contains(rez)
              // Seq against a Vector compares element by element in order, and the sizes must
              // match.
              case ex: Seq[?] if (op == "==" || op == "!=") && rez.isInstanceOf[Vector[?]] =>
                done = true
                val a = AnyExt.array(rez)
                var same = ex.size == a.length
                for ((e1, e2) <- ex zip a if same)
                  if (e1 != e2) same = false
                if (op == "==") same else !same
              case _: Boolean => true
              case _: Byte => true
              case _: Char => true
              case _: Short => true
              case _: Int => true
              case _: Long => true
              case _: Float => true
              case _: Double => true
              case _: BigDecimal => true
              case _ =>
                _failedChecks += s"Cannot compare value $rez from JSON path '$query' with $expected!"
                false
            }
            // rez is cast to expected's type; a type mismatch or an unknown op like "in" with a
            // scalar throws, and the catch turns that into a failed check.
            try {
              if (r && !done)
                r = op match {
                  case "<" => expected match {
                    case exp: Boolean => rez.asInstanceOf[Boolean] < exp
                    case exp: Byte => rez.asInstanceOf[Byte] < exp
                    case exp: Char => rez.asInstanceOf[Char] < exp
                    case exp: Short => rez.asInstanceOf[Short] < exp
                    case exp: Int => rez.asInstanceOf[Int] < exp
                    case exp: Long => rez.asInstanceOf[Long] < exp
                    case exp: Float => rez.asInstanceOf[Float] < exp
                    case exp: Double => rez.asInstanceOf[Double] < exp
                    case exp: BigDecimal => rez.asInstanceOf[BigDecimal] < exp
                    case exp: String => rez.asInstanceOf[String] < exp
                  }
                  case ">" => expected match {
                    case exp: Boolean => rez.asInstanceOf[Boolean] > exp
                    case exp: Byte => rez.asInstanceOf[Byte] > exp
                    case exp: Char => rez.asInstanceOf[Char] > exp
                    case exp: Short => rez.asInstanceOf[Short] > exp
                    case exp: Int => rez.asInstanceOf[Int] > exp
                    case exp: Long => rez.asInstanceOf[Long] > exp
                    case exp: Float => rez.asInstanceOf[Float] > exp
                    case exp: Double => rez.asInstanceOf[Double] > exp
                    case exp: BigDecimal => rez.asInstanceOf[BigDecimal] > exp
                    case exp: String => rez.asInstanceOf[String] > exp
                  }
                  case "!=" => rez != expected
                  case "<=" => expected match {
                    case exp: Boolean => rez.asInstanceOf[Boolean] <= exp
                    case exp: Byte => rez.asInstanceOf[Byte] <= exp
                    case exp: Char => rez.asInstanceOf[Char] <= exp
                    case exp: Short => rez.asInstanceOf[Short] <= exp
                    case exp: Int => rez.asInstanceOf[Int] <= exp
                    case exp: Long => rez.asInstanceOf[Long] <= exp
                    case exp: Float => rez.asInstanceOf[Float] <= exp
                    case exp: Double => rez.asInstanceOf[Double] <= exp
                    case exp: BigDecimal => rez.asInstanceOf[BigDecimal] <= exp
                    case exp: String => rez.asInstanceOf[String] <= exp
                  }
                  case "==" => rez == expected
                  case ">=" => expected match {
                    case exp: Boolean => rez.asInstanceOf[Boolean] >= exp
                    case exp: Byte => rez.asInstanceOf[Byte] >= exp
                    case exp: Char => rez.asInstanceOf[Char] >= exp
                    case exp: Short => rez.asInstanceOf[Short] >= exp
                    case exp: Int => rez.asInstanceOf[Int] >= exp
                    case exp: Long => rez.asInstanceOf[Long] >= exp
                    case exp: Float => rez.asInstanceOf[Float] >= exp
                    case exp: Double => rez.asInstanceOf[Double] >= exp
                    case exp: BigDecimal => rez.asInstanceOf[BigDecimal] >= exp
                    case exp: String => rez.asInstanceOf[String] >= exp
                  }
                }
              if (!r)
                _failedChecks += s"Value of JSON path $query ${MapExt.mkString(rez)} does not match $op ${MapExt.mkString(expected)}!"
              else if (log.isDebugEnabled)
                log.info(s"Value of JSON path $query ${MapExt.mkString(rez)} matches $op ${MapExt.mkString(expected)}")
            } catch {
              case e: Throwable =>
                val message = s"Error in jsonpath($query, $op, $expected, $saveAs)"
                log.error(e, message)
                _failedChecks += message
            }
        }
        rez
    }
  }

  /**
   * Uses the namespaces kept in the test context.
   */
  def _xPath(query: String, op: Any = false, expected: Any = null, saveAs: String = "", limit: Any = FirstAndAll.First):Any =
    xpath(query, op, expected, saveAs, limit, tc.asInstanceOf[TestContextImpl].namespaces)

  def xpath(query: String, op: Any = false, expected: Any = null, saveAs: String = "", limit: Any = FirstAndAll.First, namespaces:Map[String,String] = Map.empty): Any = {
    Try(tc.asInstanceOf[TestContextImpl].xPath(query, limit.asInstanceOf[FirstAndAll | Int], namespaces)) match{
      case Failure(exception) =>
        _failedChecks += s"Error in XPath $query: ${exception.getMessage}"
        null
      case Success(rez)=>
        // Unlike jsonpath, only a String or a non-empty Vector counts as present; null and other
        // types count as missing.
        val nonEmpty= rez match {
          case _: String => true
          case v: Vector[?] => v.size > 0
          case _ => false
        }
        if (saveAs.nonEmpty)
          tc.update(saveAs, rez)
        checkOp(op) match {
          case true =>
          case false | "exists" =>
            if (nonEmpty) {
              if (log.isDebugEnabled)
                log.info(s"XPath '$query' exists in the response")
            }
            else
              _failedChecks += s"XPath '$query' does not exist in the response!"
          case "not exists" =>
            if (nonEmpty)
              _failedChecks += s"XPath '$query' exists in the response!"
            else if (log.isDebugEnabled)
              log.info(s"XPath '$query' does not exist in the response")
          case op: String =>
            var done=false
            var r = expected match{
              case _: String => true
              case ex: Seq[?] if op == "in" || op == "not in" =>
                done=true
                if (op == "in") ex.contains(rez) else !ex.contains(rez)
              case ex: Seq[String @unchecked] if (op == "==" || op == "!=") && rez.isInstanceOf[Vector[?]] =>
                done = true
                val a = AnyExt.array(rez)
                var same = ex.size == a.length
                for ((e1, e2) <- ex zip a if same)
                  if (e1 != e2) same = false
                if (op == "==") same else !same
              case _ =>
                _failedChecks += s"Cannot compare value ${MapExt.mkString(rez)} of XPath $query with $expected!"
                false
            }
            // Scalar comparisons are string comparisons, so "10" < "9" holds. A vector result or
            // an operator like "in" with a String expected cannot compare and fails the check.
            if(r && !done) try {
              val a=rez.asInstanceOf[String]
              val b=expected.asInstanceOf[String]
              r=op match{
                case "<" => a < b
                case ">" => a > b
                case "!=" => rez != expected
                case "<=" => a <= b
                case "==" => rez == expected
                case ">=" => a >= b
              }
            } catch {
              case e: Throwable =>
                log.error(e, s"Error in xpath($query, $op, $expected, $saveAs)")
                r = false
            }
            if(!r)
              _failedChecks += s"XPath $query value ${MapExt.mkString(rez)} is not $op ${MapExt.mkString(expected)}!"
            else if (log.isDebugEnabled) {
              log.info(s"XPath $query value ${MapExt.mkString(rez)} $op the expected ${MapExt.mkString(expected)}")
            }
        }
        rez
    }
  }

  def _regex(pattern: String, op: Any = false, expected: Any = null, saveAs: String = "", limit: Any = FirstAndAll.First): Any =
    regex(pattern, op, expected, saveAs, limit)

  /**
   * Matches come back as a vector; failures are recorded, not thrown.
   */
  def regex(pattern: String, op: Any = false, expected: Any = null, saveAs: String = "", limit: Any = FirstAndAll.First): Any = {
    Try(tc.asInstanceOf[TestContextImpl].regex(pattern, limit.asInstanceOf[FirstAndAll | Int])) match{
      case Failure(exception) =>
        _failedChecks += s"Error in regex $pattern: ${exception.getMessage}"
        null
      case Success(rez)=>
        val nonEmpty = rez.size()>0
        // A single match is saved unwrapped; zero or several are saved as the whole vector.
        if (saveAs.nonEmpty)
          if(rez.size==1)
            tc.update(saveAs, rez.elementAt(0))
          else
            tc.update(saveAs, rez)
        checkOp(op) match {
          case true =>
          case false | "exists" =>
            if (nonEmpty) {
              if (log.isDebugEnabled)
                log.info(s"Pattern '$pattern' exists in the response")
            }
            else
              _failedChecks += s"Pattern '$pattern' does not exist in the response!"
          case "not exists" =>
            if (nonEmpty)
              _failedChecks += s"Pattern '$pattern' exists in the response!"
            else if (log.isDebugEnabled)
              log.info(s"Pattern '$pattern' does not exist in the response")
          case op: String =>
            var done = false
            var r = expected match{
              case _: String => true
              // Only the first match is tested against the list.
              case ex: Seq[?] if (op == "in" || op == "not in") && nonEmpty =>
                done = true
                if (op == "in") ex.contains(rez.elementAt(0)) else !ex.contains(rez.elementAt(0))
              // All matches are compared with the list, in order and with equal size.
              case ex: Seq[String @unchecked] if op == "==" || op == "!=" =>
                done = true
                var same = ex.size == rez.size()
                for ((e1, e2) <- ex zip AnyExt.array(rez) if same)
                  if (e1 != e2) same = false
                if (op == "==") same else !same
              case _ =>
                _failedChecks += s"Cannot compare value ${MapExt.mkString(rez)} of XPath $pattern with $expected!"
                false
            }
            // The first match is compared as a string, so "10" < "9" holds. No match, or an operator
            // like "in" with a String expected, cannot compare and fails the check.
            if(r && !done) try {
              val a=rez.elementAt(0).asInstanceOf[String]
              val b=expected.asInstanceOf[String]
              r=op match{
                case "<" => a < b
                case ">" => a > b
                case "!=" => a != b
                case "<=" => a <= b
                case "==" => a == b
                case ">=" => a >= b
              }
            } catch {
              case e: Throwable =>
                log.error(e, s"Error in regex($pattern, $op, $expected, $saveAs)")
                r = false
            }
            if(!r)
              _failedChecks += s"Pattern $pattern value ${MapExt.mkString(rez)} is not $op ${MapExt.mkString(expected)}!"
            else if (log.isDebugEnabled) {
              log.info(s"Pattern $pattern value ${MapExt.mkString(rez)} $op the expected ${MapExt.mkString(expected)}")
            }
        }
        rez
    }
  }

  /**
   * Records no failed check; a query error is returned as Left. On success the value is saved
   * without any presence test.
   */
  def jsonpatho(query: String, saveAs: String, limit: Any = FirstAndAll.First): Either[Throwable, Any] = {
    Try(tc.asInstanceOf[TestContextImpl].jsonPath(query, limit.asInstanceOf[FirstAndAll | Int])) match {
      case Failure(exception) =>
        Left(exception)
      case Success(value) =>
        tc.update(saveAs, value)
        Right(value)
    }
  }

  def jsonValue:Any = tc.asInstanceOf[TestContextImpl].jsonValue(tc.asInstanceOf[TestContextImpl].json)

  /**
   * Exceptions from r become failed-check messages instead of propagating.
   */
  private object _Try {
    def apply(r: => Any, f: Any => Boolean): Boolean = {
      Try(r) match {
        case Failure(exception) =>
          _failedChecks += exception.getMessage
          false
        case Success(rez) =>
          f(rez)
      }
    }
  }

  /**
   * Проверка jsonpath на вхождение значения в expected.
   * Функция применяется для выражений jsonpath, заканчивающихся экстрактором данных
   */
  def jsonpathIn(query: String, expected: Any*): Boolean = {
    // jsonpath runs with its default op, so a missing path already records one failure before the
    // list test.
    _Try(jsonpath(query),
      rez => {
        val l=expected.toSeq
        if( !l.contains(rez) ) {
          val str=l.mkString(", ")
          val message = s"JSON path $query value $rez is not in $str!"
          _failedChecks += message
          // Returns false from jsonpathIn itself, not just from the lambda.
          return false
        }
        if (log.isDebugEnabled) {
          val str=l.mkString(", ")
          log.info(s"JSON path $query value $rez is in $str")
        }
        true
      }
    )
  }

  /**
   * проверка наличия подстроки в ответе, при отсутствии - исключение
   *
   * @param str строка поиска
   */
  def assertSubStr(str: String): Unit = {
    // Throws AssertionError at once instead of recording a check for asserts().
    assert(tc.asInstanceOf[TestContextImpl].responseNonEmpty, "No response available!")
    val m = tc.asInstanceOf[TestContextImpl]._response
    val b = m.getBody(classOf[String])
    val beg = b.indexOf(str)
    assert(beg != -1, s"Substring '$str' not found in response: $b")
  }

  /**
   * Проверка вхождения строки в ответ
   *
   * @param str           строка поиска
   * @param saveIndexesAs сохранить массив вхождений, если параметр saveIndexesAs непустой
   * @return true если хотя бы одно вхождение найдено
   */
  def subStr(str: String, saveIndexesAs:String=""): Boolean = _assert(subStro(str, saveIndexesAs), s"Substring '$str' not found in response", "")

  /**
   * Проверка вхождения строки в ответ
   *
   * @param str           строка поиска
   * @param saveIndexesAs сохранить массив вхождений, если параметр saveIndexesAs непустой
   * @return true если хотя бы одно вхождение найдено
   */
  def subStro(str: String, saveIndexesAs:String=""): Boolean = {
    // Without a response the check fails and the message is recorded here; subStr and
    // subStrNotExists add their own message on top.
    var ret=_assert(tc.asInstanceOf[TestContextImpl].responseNonEmpty, "No response available!", "")
    if(ret) {
      val m = tc.asInstanceOf[TestContextImpl]._response
      val b = m.getBody(classOf[String])
      var beg=b.indexOf(str)
      ret = beg != -1
      if(beg!= -1 && saveIndexesAs.nonEmpty){
        val inds=mutable.Buffer[Int]()
        while(beg!= -1){
          inds+=beg
          // Searching from beg+1 counts overlaps: "aa" in "aaa" is found at 0 and 1.
          beg=b.indexOf(str, beg+1)
        }
        tc.update(saveIndexesAs, inds)
      }
    }
    ret
  }

  /**
   * число вхождений строки в ответ
   *
   * @param str  строка поиска
   * @param saveAs сохранить результат, если параметр saveAs непустой
   * @return число найденных вхождений
   */
  def subStrCount(str: String, saveAs:String=""): Int = {
    val ret=subStrCounto(str, saveAs)
    _assert(ret != 0, s"Substring '$str' not found in response", "")
    ret
  }

  /**
   * число вхождений строки в ответ
   *
   * @param str  строка поиска
   * @param saveAs сохранить результат, если параметр saveAs непустой
   * @return число найденных вхождений
   */
  def subStrCounto(str: String, saveAs:String=""): Int = {
    if(_assert(tc.asInstanceOf[TestContextImpl].responseNonEmpty, "No response available!", "")) {
      val m = tc.asInstanceOf[TestContextImpl]._response
      val b = m.getBody(classOf[String])
      var beg=b.indexOf(str)
      if(beg != -1){
        var count=0
        while(beg != -1){
          count+=1
          // Overlapping matches count: "aa" in "aaaa" gives 3.
          beg=b.indexOf(str, beg+1)
        }
        if(saveAs.nonEmpty) tc.update(saveAs, count)
        count
      } else 0
    } else 0
  }
  /**
   * проверка отсутствия строки в ответе
   *
   * @param str строка поиска и проверки
   * @return true если строка НЕ найдена
   */
  def subStrNotExists(str: String): Boolean = _assert(!subStro(str, ""), s"Substring '$str' must not exist in response", "")

  private def isTemplate(str:String):Boolean=str.contains(templateStr)

  /**
   * проверка тела ответа на равенство ожидаемому
   *
   * @param expected ожидаемое значение тела ответа
   * @param saveAs   переменная для сохранения фактического тела ответа
   * @return true при совпадении
   */
  def bodyStringIs(expected: String, saveAs:String=""): Boolean = {
    var ret=_assert(tc.asInstanceOf[TestContextImpl].responseNonEmpty, "No response available!", "")
    if (ret){
      val m = tc.asInstanceOf[TestContextImpl]._response
      val b = m.getBody(classOf[String])
      if (saveAs.nonEmpty)
        tc.update(saveAs, b)
      ret=_assert(b == expected, s"Response '$b' does not equal '$expected'", "")
      if(ret && log.isDebugEnabled)
        log.info(s"Body string matches")
    }
    ret
  }

  /**
   * проверка тела ответа на равенство ожидаемому
   *
   * @param expected ожидаемое значение тела ответа
   * @param saveAs   переменная для сохранения фактического тела ответа
   * @return true при совпадении
   */
  def bodyBytesIs(expected: Array[Byte], saveAs:String=""): Boolean = {
    var ret=_assert(tc.asInstanceOf[TestContextImpl].responseNonEmpty, "No response available!", "")
    if (ret){
      val m = tc.asInstanceOf[TestContextImpl]._response
      val b = m.bytes
      if (saveAs.nonEmpty)
        tc.update(saveAs, b)
      ret=b sameElements expected
      if (ret) {
        if(log.isDebugEnabled)
          log.info(s"Body bytes match")
      } else {
        // A size mismatch gets one message; equal sizes list every differing index.
        if (b.size != expected.size)
          _assert(false, s"Response bytes size ${b.size} does not equal expected bytes size ${expected.size}!", "")
        else {
          val a=mutable.Buffer[String]()
          for(i <-0 until b.size) {
            if(b(i)!=expected(i))
              a+=s"$i: response byte ${b(i)} != ${expected(i)}"
          }
          _assert(false, a.mkString("\n"), "")
        }
      }
    }
    ret
  }

  /**
   * строго меньше
   *
   * @param expected константа для сравнения
   * @param saveAs   переменная для сохранения фактического времени ответа
   * @return true если меньше
   */
  def responseTimeLT(expected: FiniteDuration, saveAs:String=""): Boolean = {
    var ret=_assert(tc.asInstanceOf[TestContextImpl].responseNonEmpty, "No response available!", "")
    if (ret) {
      // Both sides are in nanoseconds; messages divide by 1E6 to show milliseconds.
      val to = expected.toNanos
      val time = tc.asInstanceOf[TestContextImpl]._response.time
      if (saveAs.nonEmpty)
        tc.update(saveAs, time)
      ret=_assert(time < to, s"Response time ${time / 1E6} ms must be less than $expected", "")
      if (ret && log.isDebugEnabled)
        log.info(s"Response time ${time / 1E6} ms is less than $expected")
    }
    ret
  }

  /**
   * меньше либо равно
   *
   * @param expected константа для сравнения
   * @param saveAs   переменная для сохранения фактического времени ответа
   * @return true если меньше или равно
   */
  def responseTimeLTE(expected: FiniteDuration, saveAs:String=""): Boolean =  {
    var ret=_assert(tc.asInstanceOf[TestContextImpl].responseNonEmpty, "No response available!", "")
    if (ret) {
      val to = expected.toNanos
      val time = tc.asInstanceOf[TestContextImpl]._response.time
      if (saveAs.nonEmpty)
        tc.update(saveAs, time)
      ret=_assert(time <= to, s"Response time ${time / 1E6} ms must be less than or equal to $expected", "")
      if (ret && log.isDebugEnabled)
        log.info(s"Response time ${time / 1E6} ms is less than or equal to $expected")
    }
    ret
  }

  def _getStatus:String = {
    // An empty string means no response; callers then return false, and the failure is already
    // recorded here.
    if( _assert(tc.asInstanceOf[TestContextImpl].responseNonEmpty, s"No message to get status!", "")) {
      tc.asInstanceOf[TestContextImpl]._response.status.toString
    } else ""
  }

  /**
   * проверка статус ответа
   *
   * @param expected ожидаемый статус
   * @return true если полученный стутус равен ожидаемому
   */
  def statusIs(expected: Int): Boolean = {
    val st=_getStatus
    var ret=false
    if(! st.isEmpty) {
      ret=_assert(st.toInt == expected, s"Response status $st is not $expected!", "")
      if(ret && log.isDebugEnabled)
        log.info(s"Response status $st is $expected")
    }
    ret
  }

  /**
   * проверка на вхождение статуса ответа во множество
   *
   * @param expected набор возможных значений статуса
   * @return true если полученный стутус содержится в указанном наборе
   */
  def statusIn(expected: Int*): Boolean = {
    val st=_getStatus
    var ret=false
    if(! st.isEmpty) {
      val l=expected.toSeq
      ret=l.contains(st.toInt)
      if (!ret) {
        val str=l.mkString(", ")
        _failedChecks += s"Response status $st is not in $str!"
      } else if (log.isDebugEnabled) {
          val str=l.mkString(", ")
          log.info(s"Response status $st is in $str")
        }
    }
    ret
  }

  /**
   * Same as statusIn but takes a ready Seq.
   */
  def statusIN(expected: Seq[Int]): Boolean = {
    val st=_getStatus
    var ret=false
    if(! st.isEmpty) {
      ret=expected.contains(st.toInt)
      if (!ret) {
        val str=expected.mkString(", ")
        _failedChecks += s"Response status $st is not in $str!"
      } else if (log.isDebugEnabled) {
          val str=expected.mkString(", ")
          log.info(s"Response status $st is in $str")
        }
    }
    ret
  }

  /**
   * проверка статус ответа
   *
   * @param expected ожидаемый статус
   * @return true если полученный стутус НЕ равен ожидаемому
   */
  def statusNot(expected: Int): Boolean = {
    val st=_getStatus
    var ret=false
    if(! st.isEmpty) {
      ret=_assert(st.toInt != expected, s"Response status $st must not be $expected!", "")
      if (ret && log.isDebugEnabled)
          log.info(s"Response status $st is not $expected")
    }
    ret
  }

  /**
   * Проверка на меньше
   *
   * @param expected проверяемый статус
   * @return true если полученный стутус меньше ожидаемого
   */
  def statusLT(expected: Int): Boolean = {
    val st=_getStatus
    var ret=false
    if(! st.isEmpty) {
      ret=_assert(st.toInt < expected, s"Response status $st must be less than $expected!", "")
      if (ret && log.isDebugEnabled)
        log.info(s"Response status $st is less than $expected")
    }
    ret
  }

  /**
   * Проверка на меньше или равно
   *
   * @param expected проверяемый статус
   * @return true если полученный стутус меньше или равно ожидаемому
   */
  def statusLTE(expected: Int): Boolean = {
    val st=_getStatus
    var ret=false
    if(! st.isEmpty) {
      ret=_assert(st.toInt <= expected, s"Response status $st must be less than or equal to $expected!", "")
      if (ret && log.isDebugEnabled)
        log.info(s"Response status $st is less than or equal to $expected")
    }
    ret
  }

  /**
   * Проверка на больше
   *
   * @param expected проверяемый статус
   * @return true если полученный стутус больше ожидаемого
   */
  def statusGT(expected: Int): Boolean = {
    val st=_getStatus
    var ret=false
    if(! st.isEmpty) {
      ret=_assert(st.toInt > expected, s"Response status $st must be greater than $expected!", "")
      if (ret && log.isDebugEnabled)
        log.info(s"Response status $st is greater than $expected")
    }
    ret
  }

  /**
   * Проверка на больше или равно
   *
   * @param expected проверяемый статус
   * @return true если полученный стутус больше или равно ожидаемому
   */
  def statusGTE(expected: Int): Boolean = {
    val st=_getStatus
    var ret=false
    if(! st.isEmpty) {
      ret=_assert(st.toInt >= expected, s"Response status $st must be greater than or equal to $expected!", "")
      if (ret && log.isDebugEnabled)
        log.info(s"Response status $st is greater than or equal to $expected")
    }
    ret
  }

  /**
   * вывод исключений в результате неудачных проверок, возникших после предыдущего вызова данного метода
   *
   */
  def asserts(): OTRequest = {
    // Clears before asserting, so the next step starts with no failures; all messages are thrown
    // together as one AssertionError, joined by newlines.
    val rez = _failedChecks.mkString("\n")
    _failedChecks.clear()
    assert(rez.isEmpty, rez)
    empty
  }

  /**
   * записать новое значение cookie в контекст теста
   *
   * @param name  имя cookie
   * @param value устанавливаемое значение
   */
  def setCookie(name: String, value: String): Unit =
    // Cookies are kept in the context under a name from Scripter.cookieName.
    tc.update(Scripter.cookieName(name), value)

  /**
   * генерация строки по заданному алфавиту в заданном диапазоне длин
   *
   * @param min      минимальная допустимая длина генерируемой строки, должно быть > 0
   * @param max      граница длины генерируемой строки, должно быть >= min
   * @param alphabet строка из допустимых символов
   * @return случайно сгенерированная строка
   */
  def randString(min: Int, max: Int, alphabet: String): String = {
    // These are assertions, so bad arguments throw AssertionError.
    assert(min > 0, s"min $min must be > 0")
    assert(max >= min, s"max $max must be >= min $min")
    val str = new StringBuilder()
    // rand(max-min) is below max-min, so max is exclusive: min 3, max 5 gives length 3 or 4. An
    // empty alphabet makes rand(0) throw ArithmeticException.
    val length = if (max == min) min else rand(max-min) + min
    for (i <- 0 until length) {
      val id = rand(alphabet.length)
      str.append(alphabet.charAt(id))
    }
    str.toString()
  }

  /**
   * Получение случайного целого в заданном диапазаоне
   * @param band граница диапазона случайных чисел
   * @return положительное целое случайное число меньшее band
   */
  def rand(band: Int): Int =
  {
    // Remainder of the absolute value, e.g. -17 with band 5 gives 2; band 0 throws
    // ArithmeticException.
    val ret=_rand.nextInt()
    val r=if(ret>0) ret else -ret
    r%band
  }

  def now: LocalDate = LocalDate.now()

  def hitId: String = __h.scriptRunner.id

  def name: String = getClass.getSimpleName

  /**
   * сценарий инициализации, по умолчанию пустой
   */
  def init: Load = Load()

  /**
   * Treats the string as request parameters, a file path, a URL, a data-source request or a
   * context key, depending on the member used.
   */
  class StringExt(val src: String) {

    /**
     * map from json string or string as key-value pairs
     */
    def set: mutable.LinkedHashMap[String, Any] =
      MapExt.convert(src)

    /**
     * jdbc request
     */
    def jdbc: OTJdbc =
      obj(JdbcConnector.name).asInstanceOf[OTJdbc]

    /**
     * http request
     */
    def http: OTHttp =
      obj(HttpConnector.name).asInstanceOf[OTHttp]

    /**
     * kafka request
     */
    def kafka: OTKafka =
      obj(KafkaConnector.name).asInstanceOf[OTKafka]

    /**
     * конвертация параметров, представленных в src парами "ключ->значение" в объект OTRequest
     *
     * @param connectorName имя коннектора
     * @return свежесозданный объект
     */
    def obj(connectorName: String): OTRequest =
      RequestConverter.toOTRequest(MapExt.convert(src), connectorName = connectorName)

    /**
     * Defaults to UTF-8.
     */
    @throws[IOException]
    def file: String = file()

    /**
     * производит действия по загрузке бинарных данных из файла с именем src
     *
     * @param charsetName кодировка из доступного набора кодировок в классе Charset
     *                    по-умолчанию UTF-8
     * @return раскодированная строка текста
     */
    @throws[IOException]
    def file(charsetName: String = "UTF-8"): String = {
      val bytes = readBytes(src)
      new String(bytes, charsetName)
    }

    /**
     * производит действия по загрузке текста из ресурса с адресом в src
     *
     * @param charsetName кодировка, из доступного набора кодировок в классе Charset
     *                    по-умолчанию UTF-8
     * @return строка из полученного текста
     */
    def getHttp(charsetName: String = "UTF-8"): String = {
      val source = Source.fromURL(new URL(src), charsetName)
      // The source is closed even when reading fails.
      try source.mkString
      finally source.close()
    }

    def getHttp: String = getHttp()

    /**
     * ленивое определение запроса
     *
     * @return функция, создающая объект запроса
     */
    def step: () => Any = () => obj()

    /**
     * конвертация параметров из src в объект запроса с параметрами по умолчанию
     *
     * @return объект запроса
     */
    def obj(): OTRequest =
      RequestConverter.toOTRequest(MapExt.convert(src))

    /**
     * локальный источник для тестовых данных
     *
     * @param shareMode совместный режим доступа к данным
     *                  если true, то все обращения к источнику идут в общий пул
     *                  если false, то для каждой сессии - своё подмножество данных
     * @param options   набор дополнительных параметров, передаваемых для инициализации
     * @return источник данных
     */
    def csv(shareMode: Boolean, options: Map[String, Any] = null): LDS =
      // Shared mode uses the runner's kShareData; otherwise k 1 gives each session its own local
      // worker.
      getLDS("csv", options, if(shareMode) __h.scriptRunner.kShareData else 1)

    /**
     * локальный источник для тестовых данных
     * использует разделяемый режим доступа к данным
     *
     * @return источник данных
     */
    def csv: LDS =
      getLDS("csv", null, __h.scriptRunner.kShareData)

    /**
     * локальный sql-источник для тестовых данных
     *
     * @param shareMode совместный режим доступа к данным
     * @param options   набор дополнительных параметров, передаваемых для инициализации
     * @return источник данных
     */
    def sql(shareMode: Boolean, options: Map[String, Any] = null): LDS =
      getLDS("sql", options, if(shareMode) __h.scriptRunner.kShareData else 1)

    def sql: LDS =
      getLDS("sql", null, __h.scriptRunner.kShareData)

    private def getLDS(typeDs:String, options: Map[String, Any], k:Int=1): LDS = {
      // Workers are cached per script: k 1 uses a local worker, k above 1 or -1 a distributed one.
      if(__h.workerLocal == null && k==1
        || __h.workerDistributed == null && (k>1 || k== -1)) {
        // Testers are grouped in blocks of k: testerNum 7 with k 3 gives tn 6, worker index 2; k
        // -1 always asks for index 0.
        val tn=__h.scriptRunner.testerNum-1
        // The local worker runs on the blocking dispatcher.
        var worker:ActorRef[DataWorker.Command] = if(k==1) __h.context.spawnAnonymous(DataWorker("local"), DispatcherSelector.blocking()) else null
        if (log.isDebugEnabled && (worker != null))
          log.debug(s"$worker data worker created, testerNum ${__h.scriptRunner.testerNum}, k $k")
        if(worker == null){
          // Blocks the caller for up to 3 seconds; Await throws on timeout.
          implicit val timeout: Timeout = 3.seconds
          implicit val system: ActorSystem[?] = __h.context.system.toTyped
          implicit val ec=__h.context.system.dispatchers.lookup("pekko.actor.default-blocking-io-dispatcher")
          val result:concurrent.Future[ActorRef[DataWorker.Command]] = __h.node.ask{ (replyTo: ActorRef[ActorRef[DataWorker.Command]]) => TestersNode.GetDataWorker(if (k == -1) 0 else tn / k, replyTo) }
          worker=Await.result(result, timeout.duration)
          if (log.isDebugEnabled)
            log.debug(s"$worker data worker has been got, testerNum ${__h.scriptRunner.testerNum}")
        }
        if(k==1)
          __h.workerLocal = worker
        else
          __h.workerDistributed = worker
      }
      val worker=if(k==1) __h.workerLocal else __h.workerDistributed
      // A new requestor is spawned on every call; k -1 is passed on as 1.
      LDS(typeDs, src, __h.context.spawnAnonymous(RequestorLocal(typeDs, src, worker, options, if(k== -1) 1 else k)), worker, k)
    }

    def fcsv(family:String, options: Map[String, Any] = null): FDS =
      getDS(family, "csv", options, 1)

    private def getDS(family:String, typeDs: String, options: Map[String, Any], k:Int): FDS =
      FDS(family, typeDs, src, __h.context.spawnAnonymous(Requestor(family, typeDs, src, options, k)))

    def fsql(family:String, options: Map[String, Any] = null): FDS =
      getDS(family, "sql", options, 1)

    object Requestor{
      def apply(family:String,
                typeDs:String,
                request:String,
                options: Map[String, Any],
                k:Int
               ):Behavior[DataSourceService.Response] = Behaviors.setup(ctx =>{
        // countPass grows with every open and every next or rand request.
        __h.countPass+=1
        // Replies are forwarded to the runner; JobFailed turns into a TestFailure.
        __h.scriptRunner.dataProxies(family) ! DataSourceService.Open(typeDs, request, options, k, ctx.self)
        Behaviors.receiveMessage[DataSourceService.Response] { response =>
          response match {
            case DataSourceService.Opened(typeDs, request) =>
              __h.scriptRunner.self ! DataSourceService.Opened(typeDs, request)
              Behaviors.same
            case DataSourceService.JobResult(e) =>
              __h.scriptRunner.self ! e
              Behaviors.same
            case DataSourceService.JobFailed(msg) =>
              __h.scriptRunner.self ! Scripter.TestFailure(ActionException(s"Не удалось получить данные: $msg"))
              Behaviors.same
          }
        }
      })
    }

    /**
     * Reads the context value whose key is this string.
     */
    def any:Any=Script.this.tc.any(src)
    def string:String=any.toString
    def dict:mutable.LinkedHashMap[String, Any]=AnyExt.dict(any)
    def array:Array[Any]=AnyExt.array(any)
    def list:List[Any]=AnyExt.list(any)
    def long_ : Long = AnyExt.long_(any)
    def int_ : Int = AnyExt.int_(any)
    def short_ : Short = AnyExt.short_(any)
    def byte_ : Byte = AnyExt.byte_(any)
    def char_ : Char = AnyExt.char_(any)
    def boolean_ : Boolean = AnyExt.boolean_(any)
    def double_ : Double = AnyExt.double_(any)
    def float_ : Float = AnyExt.float_(any)
    def bigDecimal: BigDecimal = AnyExt.bigDecimal(any)

    /**
     * extract value from context
     * @tparam T type of extracted value
     * @return value as T
     */
    def tc[T:ClassTag]:T=Script.this.tc.apply[T](src)
    def tco[T:ClassTag]:Either[String,T]=Script.this.tco[T](src)
    def getOrElse[T:ClassTag](v:T):T=Script.this.tc.getOrElse[T](src, v)
  }

  object RequestorLocal{
    def apply(typeDs:String,
              request:String,
              worker:ActorRef[DataWorker.Command],
              options: Map[String, Any],
              k: Int
             ):Behavior[DataWorker.Reply] = Behaviors.setup(ctx => {
        __h.countPass+=1
        worker ! DataWorker.Open(typeDs, request, options, k, ctx.self)
        Behaviors.receiveMessage[DataWorker.Reply] { reply =>
          reply match {
            case DataWorker.Opened(typeDs, request) =>
              __h.scriptRunner.self ! DataSourceService.Opened(typeDs, request)
              Behaviors.same
            case DataWorker.DataSet(e) =>
              __h.scriptRunner.self ! e
              Behaviors.same
            case DataWorker.Error(ex) =>
              __h.scriptRunner.self ! Scripter.TestFailure(ex)
              Behaviors.same
          }
        }
      })
  }

  case class FDS(family:String, typeDs: String, request: String, ref: ActorRef[DataSourceService.Response]) extends DS{
    // Registers itself in openedDs on construction; LDS does not.
    openedDs+=this
    def next():Unit={
      __h.countPass+=1
      __h.scriptRunner.dataProxies(family) ! DataSourceService.NextUnique(typeDs, request, ref)
    }

    def rand():Unit={
      __h.countPass+=1
      __h.scriptRunner.dataProxies(family) ! DataSourceService.Rand(typeDs, request, ref)
    }

    def close():Unit={
      __h.scriptRunner.dataProxies(family) ! DataSourceService.Close(typeDs, request, ref)
    }
  }

  trait DS {
    def next():Unit

    def rand():Unit

    def close():Unit
  }

  case class LDS(typeDs: String, request: String, ref: ActorRef[DataWorker.Reply], worker:ActorRef[DataWorker.Command], k:Int) extends DS{
    def next():Unit={
      __h.countPass+=1
      worker ! DataWorker.Next(typeDs, request, ref)
    }

    def rand():Unit={
      __h.countPass+=1
      worker ! DataWorker.Rand(typeDs, request, ref)
    }

    def close():Unit={
        worker ! DataWorker.Close(typeDs, request, ref)
    }
  }

  class ArrayExt[T](val src:Array[T]) {
    def rand: T = {
      val ret=_rand.nextInt()
      val r=if(ret>0) ret else -ret
      // Remainder of the absolute value; an empty array throws ArithmeticException.
      src(r % src.length)
    }
  }

  class LocalDateExt(val src:LocalDate){
    def format(formatter:String):String={
      val dateTimeFormatter=DateTimeFormatter.ofPattern(formatter)
      src.format(dateTimeFormatter)
    }
    /**
     * Only whole days are added: 36 hours adds 1 day.
     */
    def +(duration:FiniteDuration):LocalDate = src plusDays duration.toDays
  }

  given Conversion[String, StringExt] = src => new StringExt(src)

  given Conversion[Array[?], ArrayExt[?]] = src => new ArrayExt(src)

  given Conversion[LocalDate, LocalDateExt] = src => new LocalDateExt(src)

  /**
   * A CheckOperator given where op is typed Any becomes its string; other values pass unchanged.
   */
  def checkOp(op: Any): Any = op match
    case c: CheckOperator => c: String
    case o => o

  /**
   * Maps each operator to the string that jsonpath, xpath and regex match on.
   */
  given Conversion[CheckOperator, String] = {
    case CheckOperator.Eq => "=="
    case CheckOperator.Ne => "!="
    case CheckOperator.Gt => ">"
    case CheckOperator.Lt => "<"
    case CheckOperator.Le => "<="
    case CheckOperator.Ge => ">="
    case CheckOperator.In => "in"
    case CheckOperator.NotIn => "not in"
    case CheckOperator.Exists => "exists"
    case CheckOperator.NotExists => "not exists"
  }
}
