/*
 * Runs JDBC queries and updates for test scripts and checks selected rows against an expected
 * list. The companion object builds actor Props, derives a data-source name from a request URL,
 * and compares result rows with a HOCON validation file, strictly or softly. The actor opens a
 * DriverManager connection on OpenConnector and reports OpenedConnector to scriptRunner. On
 * Execute it runs a select or update, adds a ConnectorStat when a transaction name is given, and
 * sends the result tuple to scriptRunner. OpenConnector has to arrive before Execute or Close,
 * because only it sets conn.
 */
package io.ot.executors

import java.sql.{Connection, DriverManager, Statement}

import com.typesafe.config.{Config, ConfigFactory}
import io.ot.Library.{readString, sqlProperties, templateStr}
import io.ot.Scripter.{Closed, TestFailure}
import io.ot.api.annotation.ConnectorAnn
import io.ot.api.{Connector, Execute, OTJdbc, OTRequest, OpenConnector, OpenedConnector}
import io.ot.api.exception.ActionException
import io.ot.api.model.ModelParser.getDur
import io.ot.executors.helper.NamePrefix
import io.ot.{Close, ConnectorStat}
import io.utils.{ResultSetUtil, Util}
import org.apache.pekko.actor.{Actor, ActorRef, PoisonPill, Props}
import org.apache.pekko.event.{Logging, LoggingAdapter}
import io.ot.commons.session.TestContext
import io.ot.config.SQLConfig
import org.slf4j.LoggerFactory

import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

/**
  * The connector executes JDBC queries and updates over JDBC
  */
@ConnectorAnn(name = "jdbc")
object JdbcConnector extends Connector with NamePrefix { self =>

  lazy val log = LoggerFactory.getLogger(this.getClass)

  /**
   * The actor runs on the blocking-io dispatcher because every JDBC call blocks its thread;
   * statTemplate is passed on as the class's implicit parameter.
   */
  override def executorProps(testerNum: Int, scriptRunner: ActorRef,
    statTemplate: Boolean)= Props(new JdbcConnector(testerNum, scriptRunner)(statTemplate))
    .withDispatcher( "pekko.actor.default-blocking-io-dispatcher")

  override val name: String = "jdbc"

  /**
   * Keys on the data-source name, so requests to one URL that differ only in their query
   * parameters get the same key.
   */
  override def key(request: OTRequest, idStep: Int): String =
    getDsName(request.asInstanceOf[OTJdbc])

  /**
   * Drops everything from the first '?': "jdbc:h2:mem:db?x=1" gives "jdbc:h2:mem:db", and a URL
   * without '?' comes back unchanged.
   */
  def getDsName(request: OTJdbc) = {
    val endpoint = request.url
    if (!endpoint.contains("?")) endpoint
    else endpoint.split('?').head
  }

  /**
   * Each element of the "validate" list becomes one row map; values are unwrapped and passed
   * through String.valueOf, so a number 5 becomes "5" and can equal a stringified column value.
   */
  def parseValidityProperties(c: Config): List[Map[String, String]] =
    c.getConfigList("validate").asScala.map{ f =>
      f.entrySet().asScala.map(sd =>
        Tuple2(sd.getKey, String.valueOf(sd.getValue.unwrapped()))).toMap
    }.toList

  /**
   * Reads the file with readString, parses it as HOCON, then expands templated values in the given
   * TestContext.
   */
  def prepareValidateList(validateListPath: String)
                         (implicit tc: TestContext): List[Map[String, String]] = {
    if (log.isDebugEnabled) log.debug(s"read a validate list from $validateListPath")
    val validationConfig = readString( validateListPath)
    val con: Config = ConfigFactory.parseString(validationConfig)
    parseValidityProperties(con).map(_.map{
      case (k, v) =>
        val resV =
          // A value containing templateStr is expanded in tc; a missing variable throws ActionException.
          if ( v.contains(templateStr)) io.ot.commons.session.el.ElCompiler.compile[String](v)(tc) match {
            case io.ot.commons.validation.Success(s) => s
            case io.ot.commons.validation.Failure(message) => throw ActionException(message)
          }
          else v
        k -> resV
    })
  }

  /**
    * validates strictly a result set according to the validation set:
    * for each string from the result set the check tries to find its equal
    * in a validation set. If the validation set contains its duplicate or absents
    * some string from the result set the check fails
    * @param selectedRows a result set
    * @param validationRows the validation set
    * @return validation errors
    */
  def validateStrict( selectedRows: List[Map[String, Any]],
                      validationRows: List[Map[String, String]]): Option[String] = {
    // List.diff is a multiset difference, so each row cancels only one equal row and duplicates
    // count. As in validateSoft, values are turned into strings so they can equal the string values
    // from the validation file; SQL NULLs stay null.
    val selectedStrRows = selectedRows.map(_.map(f => (f._1, if (f._2 != null) f._2.toString else null)))
    // Both differences are needed to catch duplicates: selected [A, A, B] against validation [A,
    // B] gives selvalDiff [A] and valselDiff [], so the check fails.
    val selvalDiff = selectedStrRows.diff(validationRows)
    val valselDiff = validationRows.diff(selectedStrRows)
    if (selvalDiff.nonEmpty || valselDiff.nonEmpty) {
      // Each unmatched row is printed as a brace block with one key-value pair per line, and the
      // rows are wrapped in square brackets.
      val vs = valselDiff.map(m => m.mkString("{\n  ", "\n  ", "}\n")).mkString("[\n", "\n", "]\n")
      val sr = selvalDiff.map(m => m.mkString("{\n  ", "\n  ", "}\n")).mkString("[\n", "\n", "]\n")
      val validationErrors = s"""
           |Entries missing in validation set: $vs
           |Entries missing form selected set: $sr
          """.stripMargin
      return Some(validationErrors)
    }
    // Writes at info level, but only when debug is enabled.
    if (log.isDebugEnabled ) log.info("The strict validation is success!")
    None
  }

  /**
    * validates softly a result set according to the validation set:
    * for each string from the validation set the check tries to find a superset
    * in a result set. If some result's superset does not contain  any string
    * from the validation set the check fails
    * @param selectedRows a result set
    * @param validationRows the validation set
    * @return validation errors
    */
  def validateSoft( selectedRows: List[Map[String, Any]],
                    validationRows: List[Map[String, String]]): Option[String] = {
    // A mutable, stringified copy of the result rows; matched rows are removed from it, so one
    // result row can satisfy only one validation row.
    val checkListFromSelectedRows: mutable.Buffer[Map[String, String]] = new ListBuffer[Map[String, String]]() ++
      selectedRows.map{ el => el.map( f =>
        (f._1, if (f._2!=null) f._2.toString else null )
      )}

    if (log.isDebugEnabled ) {
      val vs = validationRows.map(m => m.mkString("{\n  ", "\n  ", "}\n")).mkString("[\n", "\n", "]\n")
      val sr = selectedRows.map(m => m.mkString("{\n  ", "\n  ", "}\n")).mkString("[\n", "\n", "]\n")
      log.debug(s"Try to find the validation set $vs" +
        s"in the result set $sr")
    }
    // Matching is greedy: each validation row takes the first remaining result row that holds all
    // of its pairs, and extra columns are allowed, so {id=1} matches {id=1, name=x}.
    for (row <- validationRows) {
      val validationSet = row.toSet
      checkListFromSelectedRows
        .find(resultRow => {        // try to find  a right string in a result set
          val diff = validationSet.diff(resultRow.toSet)
          diff.isEmpty
        }) match {
        case Some(right) =>
          if (log.isDebugEnabled ) {
            val chs = right.mkString("{\n  ", "\n  ", "}\n")
            log.info(s"The result set contains the set $chs")
          }
          checkListFromSelectedRows -= right
        // A miss is only logged here; when called through validate the row counts are equal, so a
        // miss leaves a result row unconsumed and the check below fails.
        case None =>
          if (log.isDebugEnabled ) {
            val chs = row.mkString("{\n  ", "\n  ", "}\n")
            log.error(s"The result set does not contain the check's set $chs")
          }
      }
    }
    // Success means every result row was consumed by some validation row.
    if (0 == checkListFromSelectedRows.size) {
      if (log.isDebugEnabled ) log.info("The soft validation is success!")
      None  // success
    }
    else {    // if the result set contains not all strings from a validation st
      val errors = checkListFromSelectedRows.map { m =>
        m.mkString("The validation is error! The error message with some error's fields {\n  ",
          "\n  ", "}\n")
      }.mkString("[\n", "\n", "]\n")
      log.error(errors)
      Some(errors)
    }
  }

  /**
   * Row counts are compared first, so neither strategy runs on lists of different length; options
   * "validationStrategy" = "strict" picks validateStrict, and any other value or a missing option
   * picks validateSoft.
   */
  def validate( request: OTJdbc, validationFilePath: String,
                selectedRows: List[Map[String, Any]])
              (implicit tc: TestContext): Option[String] = {
    val validationRows = prepareValidateList(validationFilePath)
    if (selectedRows.size != validationRows.size) {
      return Some(s"selectedRows.size (${selectedRows.size}) != " +
        s"validationRows.size (${validationRows.size})")
    }
    if ("strict".equals(request.options.getOrElse("validationStrategy", "soft"))) {
      validateStrict( selectedRows, validationRows)
    } else {
      validateSoft(selectedRows, validationRows)
    }
  }
}

class JdbcConnector(testerNum: Int, scriptRunner: ActorRef)
                   (implicit statTemplate: Boolean) extends Actor {

  import JdbcConnector._

  implicit val log: LoggingAdapter = Logging(context.system, this)

  /**
   * countRequests starts at -1 and run increments it before each query, so the first request
   * counts as 0.
   */
  var state: Int = 0

  var countRequests: Int = -1
  var closed = false

  var savedExecute: Execute = null
  var execute: Execute = null
  var opening: Boolean = false
  var dsName: String = ""
  var conn: Connection = _
  var requestTemplate: String = ""

  def receive: PartialFunction[Any, Unit] = {

    // The template and message are stored before run, because run copies them into ExtReq; an
    // exception becomes TestFailure and the actor keeps running.
    case x@Execute(request, transactionName, template, id) =>   // string
      requestTemplate = template
      execute = x
      try { // processing cases when a block of requests executes in a transaction
        run(request.asInstanceOf[OTJdbc], transactionName, id )
      } catch {
        case e: Throwable =>
          log.error(s"run execution error!", e)
          scriptRunner ! TestFailure(e)
      }

    case OpenConnector(request: OTRequest, requestTemplate) =>
      if (log.isDebugEnabled) log.debug(s">>>>JdbcClient $testerNum got OpenConnectors")
      try {
        val jdbcRequest = request.asInstanceOf[OTJdbc]
        dsName = getDsName(jdbcRequest)

        // A missing connectTimeout gives 0, which turns the check off; otherwise the time is
        // measured only after getConnection returns and is compared in milliseconds, so a slow
        // connect is reported, not interrupted.
        val connectTimeout = getDur(jdbcRequest.options.get("connectTimeout"),
          alter = "0 ms")
        val start = if (connectTimeout > 0) System.nanoTime else 0

        // Credentials are looked up by dsName; an empty username uses the URL-only overload of
        // getConnection.
        val SQLConfig(dbUrl, username, password, _) = sqlProperties(dsName)
        conn =
          if(username.isEmpty) DriverManager.getConnection(dbUrl)
          else DriverManager.getConnection(dbUrl, username, password)

        if (connectTimeout > 0) {
          val time = (System.nanoTime - start) / 1000000
          if (time > connectTimeout) {
            throw ActionException("connection timeout!")
          }
        }
        scriptRunner ! OpenedConnector(dsName, self, name)
        if (log.isDebugEnabled)
          log.debug(s">>>>JdbcClient $testerNum send OpenedConnector to $scriptRunner")
      } catch {
        case e: Throwable =>
          log.error(s"Open error!", e)
          scriptRunner ! TestFailure(e)
          // After a failed open the actor stops itself, so no Execute can reach a null conn.
          self ! PoisonPill
      }

    // Marks the actor closed, closes the connection, acknowledges with Closed and then stops the
    // actor.
    case Close =>
      closed = true
      conn.close()
      scriptRunner ! Closed
      self ! PoisonPill

    // Any other message is only logged.
    case m => log.error("JdbcClientConnector got the undefended message " + m)
  }

  def run(request: OTJdbc, transactionName: String, id: String): Unit = {
    val query = request.query
    val operation = query.trim.toUpperCase
    val tout = getDur(request.options.get("timeout"),
      alter = "0 ms")

    // The timeout counts only inside a named transaction; a "timeout" option of "500 ms" becomes
    // 500 milliseconds, while no name or a zero value gives 0, which disables the check below.
    val timeout = if (transactionName.isEmpty || tout == 0) 0.second
    else FiniteDuration(tout, "milli")

    // Start is taken before the query runs; size is the query length, and url holds the template
    // instead of the raw query when statTemplate is set.
    val er: ExtReq = ExtReq(System.nanoTime(), 0,
      None, transactionName, timeout, query.length,
      execute, id, if (statTemplate) requestTemplate else query)

    countRequests += 1

    if (request.isSelect) try {
      val (listMapStrObj, rb, finish, er1) = executeSelect(query, er)
      // Time is in nanoseconds, compared with the timeout in nanoseconds: 600 ms elapsed against a
      // 500 ms timeout yields "<name> error" with the failure flag and the current time.
      val time = finish - er1.start
      val to = timeout.toNanos
      val cs = if (er1.transactionName.isEmpty) None
      else if (time > to && to > 0) // timeout error
        Some(ConnectorStat(time, er1.size, rb,
          er1.transactionName + " error", true, s"timeout $timeout error", id,
          er1.url, er1.start, Util.currentTime))
      else Some(ConnectorStat(time, er1.size, rb,
        er1.transactionName, false, "", id,
        er1.url, er1.start, ""))

      // The tuple carries the original request, the rows, the data-source name and the optional
      // statistic.
      val message = (request, listMapStrObj, dsName, cs)
      scriptRunner ! message
    } catch {
      case e: Throwable =>
        log.error(s"execution error!", e)
        scriptRunner ! TestFailure(e)
    } else try {
      val (count, finish, er1) = executeUpdate(query, er)
      val time = finish - er1.start
      val to = timeout.toNanos
      val cs = if (er1.transactionName.isEmpty) None
      else Some(
        if (time > to && to > 0){ // error
          // For updates the response-size field is the digit count of the affected-row count: 123
          // rows gives 3.
          ConnectorStat(time, er1.size, count.toString.length,
            er1.transactionName + " error", true,
            s" - timeout $timeout error", id,
            er1.url, er1.start, Util.currentTime)
        } else{
          ConnectorStat(time, er1.size, count.toString.length,
            er1.transactionName, false, "", id,
            er1.url, er1.start, "")
        })
      val message = (count, dsName, cs)
      scriptRunner ! message
      if (log.isDebugEnabled)
        log.debug(s">>>>JdbcClient $testerNum send $message to $scriptRunner")
    } catch {
      case e: Throwable =>
        log.error(s"execution error!", e)
        scriptRunner ! TestFailure(e)
    }

    if (log.isDebugEnabled) log.debug(s"Statement $query has been executed")
  }

  /**
   * The statement is closed in finally, even when whatToDo throws.
   */
  def executeOverStatement[T](whatToDo: Statement => T): T = {
      val statement = conn.createStatement()
      try whatToDo(statement) finally statement.close()
  }

  /**
   * The finish time is read after the statement has been closed.
   */
  def executeUpdate(query: String, er: ExtReq): (Int, Long, ExtReq) =
    (executeOverStatement(_.executeUpdate(query)), System.nanoTime(), er)

  def executeSelect(query: String, er: ExtReq): (List[Map[String, Object]], Long, Long, ExtReq) =
    executeOverStatement{ statement =>
      val rs = statement.executeQuery(query)
      val l = mutable.Buffer[Map[String, Object]]()
      var size = 0L
      var head = false
      // The head flag is false only for the first row and true afterwards; the sizes that
      // ResultSetUtil.get reports are summed into the byte count returned as the second element.
      while (rs.next) {
        val (resMap, s) = ResultSetUtil.get(rs, head)
        head = true
        size = size + s
        l += resMap
      }
      (l.toList, size, System.nanoTime(), er)
    }

  /**
   * Per-request data carried from run through executeSelect or executeUpdate back into the
   * ConnectorStat; start is a System.nanoTime value.
   */
  case class ExtReq(start: Long, expectedCode: Int, holder: Option[String],
                    transactionName: String, timeout: FiniteDuration,
                    size: Int, execute: Execute, id: String, url: String)

}
