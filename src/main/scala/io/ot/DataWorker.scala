package io.ot

import io.ot.Library.log
import com.github.tototoshi.csv._
import io.ot.api.exception.ActionException
import io.ot.config.SQLConfig
import io.utils.ResultSetUtil
import org.apache.pekko.actor.typed.{ActorRef, Behavior}
import org.apache.pekko.actor.typed.scaladsl.Behaviors

import java.io.File
import scala.collection.mutable
import scala.util.Try

object DataWorker {

  val _rand: scala.util.Random = new scala.util.Random()

  def rand(band: Int): Int = _rand.nextInt(band)

  sealed trait Command extends CborSerializable {
    val replyTo: ActorRef[Reply]
  }

  trait DataState

  /**
   * Data wit close stream
   *
   * @param k        - count of the users getting data from the one data source
   * @param reader   - reader of the data (for example: CSVReader)
   * @param iterator - iterator (for example: CSVReader.iteratorWithHeaders(headers))
   * @param request  - name of the csv file
   * @param src      - data from source with the head row (for random values)
   * @param _next    - next data in the data source (for example: iterator.next())
   * @param err      - error
   * @param format   - format given at Open (delimiter)
   * @param encoding - encoding given at Open
   * @param headers  - column names given at Open, or null when the file's first row holds them
   */
  private case class CSVState(var k: Int,
                              var reader: CSVReader,
                              var iterator: Iterator[Map[String, String]],
                              request: String,
                              var src: Array[Array[String]] = null,
                              var _next: Map[String, String] = null,
                              var err: Throwable = null,
                              format: CSVFormat = defaultCSVFormat,
                              encoding: String = CSVReader.DEFAULT_ENCODING,
                              headers: List[String] = null
                             ) extends DataState {
    /**
     * Wraps around at end of file: the file is reopened with the format, encoding and headers
     * given at Open.
     */
    def getNext(): Unit = {
      try {
        if (iterator.hasNext) _next = iterator.next()
        else {
          // the end of the file is reached, start again from the first row
          reader.close()
          reader = CSVReader.open(new File(csvName(request)), encoding)(format)
          iterator = if (headers == null) reader.iteratorWithHeaders else reader.iterator.map(r => headers.zip(r).toMap)
          if (!iterator.hasNext) err = ActionException(s"'$request' is empty!") else _next = iterator.next()
        }
      } catch {
        // Any failure, including one from hasNext, is stored in err. err is never reset, and Next
        // stops calling getNext once it is set, so the source keeps answering Error.
        case e: Throwable => err = ActionException(s"'$request' is empty!", e)
      }
    }
  }

  /**
   * Data wit close stream
   *
   * @param k          - count of the users getting data from the one data source
   * @param conn       - connect to data source (for example: DriverManager.getConnection(dbUrl, username, password))
   * @param sqlRequest - SQL request string
   * @param rs         - result of the request (for example: statement.executeQuery(req))
   * @param stt        - statement of the request (for example: conn.createStatement())
   * @param src        - data from source with the head row (for random values)
   * @param _next      - next data in the data source
   * @param err        - error
   */
  private case class SQLState(var k: Int,
                              var conn: java.sql.Connection,
                              var sqlRequest: String,
                              var rs: java.sql.ResultSet,
                              var stt: java.sql.Statement,
                              var src: Array[Array[Any]] = null,
                              var _next: Map[String, Any] = null,
                              var err: Throwable = null
                             ) extends DataState {

    /**
     * Keys are column names, so a duplicated name keeps only the value of the last such column.
     */
    private def getData(rs: java.sql.ResultSet): Unit = {
      val resMap = mutable.Map[String, Any]()
      for (i <- 1 to rs.getMetaData.getColumnCount) {
        val nm = rs.getMetaData.getColumnName(i)
        val (obj, _) = ResultSetUtil.get(rs, i)
        resMap(nm) = obj
      }
      _next = resMap.toMap
    }

    def getNext(): Unit = {
      try {
        // A failing rs.next() counts as end of data, so the query is re-executed from the start.
        if (Try(rs.next()).getOrElse(false)) {
          getData(rs)
        }
        else {
          rs.close()
          stt.close()
          stt = conn.createStatement()
          rs = stt.executeQuery(sqlRequest)
          if (!rs.next()) err = ActionException(s"'$sqlRequest' is empty!") else getData(rs)
        }
      } catch {
        case e: Throwable => err = ActionException(s"Error in $sqlRequest", e)
      }
    }

    def close(): Unit = {
      if (rs != null) rs.close()
      if (stt != null) stt.close()
      if (conn != null) {
        conn.close()
      }
    }
  }

  case class Rand(typeSource: String, request: String, replyTo: ActorRef[Reply]) extends Command

  case class Next(typeSource: String, request: String, replyTo: ActorRef[Reply]) extends Command

  case class Open(typeSource: String, request: String, options: Map[String, Any], k: Int, replyTo: ActorRef[Reply]) extends Command

  case class Close(typeSource: String, request: String, replyTo: ActorRef[Reply]) extends Command

  /**
   * Close all data sources and stop the Actor
   *
   * @param replyTo - command result reception Actor
   */
  case class CloseAll(replyTo: ActorRef[Reply] = null) extends Command

  case class Check(replyTo: ActorRef[Reply]) extends Command

  case class SendOpen(data: Opened, replyTo: ActorRef[Reply]) extends Command

  sealed trait Reply extends CborSerializable

  case class DataSet(dataset: Map[String, Any]) extends Reply

  case class Opened(typeSource: String, request: String) extends Reply

  case class Closed(typeSource: String, request: String) extends Reply

  case class Error(e: Throwable) extends Reply

  case class Ready(family: String) extends Reply

  /**
   * "users" becomes "users.csv"; "users.csv" is left as is.
   */
  def csvName(fileName: String): String = if (!fileName.endsWith(".csv")) s"$fileName.csv" else fileName

  /**
   * Actor the data worker
   *
   * @param family - group name of the workers of the family group
   * @param ds     - external data sources
   */
  def apply(family: String, ds: Map[String, DataState] = Map.empty): Behavior[Command] =
    Behaviors.setup { ctx =>

      def close(v: DataState, all: Boolean = false): Boolean = {
        var ret = false
        v match {
          case v: CSVState =>
            // k counts the users of one source; each Close only decrements it, and the last one
            // (or CloseAll, with all) releases the reader. ret is true only then, so Close drops
            // the entry only when the resource is gone.
            if (v.k > 1 && !all) {
              v.k -= 1
            }
            else if (v.reader != null) {
              v.reader.close()
              v.reader = null
              ret = true
            }
          case v: SQLState =>
            if (v.k > 1 && !all) {
              v.k -= 1
            } else {
              if (v.rs != null) {
                v.rs.close()
                v.rs = null
              }
              if (v.stt != null) {
                v.stt.close()
                v.stt = null
              }
              if (v.conn != null) {
                v.conn.close()
                v.conn = null
                ret = true
              }
            }
          case _ => ???
        }
        ret
      }

      // Startup is logged for non-local families, or for "local" only at debug level, and only on
      // the first setup with an empty ds.
      if ((family != "local" || ctx.log.isDebugEnabled) && ds.isEmpty) {
        ctx.log.info(s"The data node ${ctx.self} of '${family}' starting up... ${ds}")
      }
      Behaviors.receiveMessage {
        case c@Check(replyTo) =>
          replyTo ! Ready(family)
          Behaviors.same
        case c@CloseAll(replyTo) =>
          ds.values foreach { v => close(v, all = true) }
          // Closed(null, null) signals that every source has been closed.
          if (replyTo != null) replyTo ! Closed(null, null)
          if (ctx.log.isDebugEnabled) {
            ctx.log.debug(s"DS ${ctx.self} stopped!")
          }
          Behaviors.stopped
        case c@Close(typeDs, request, replyTo) =>
          // A Close for an unknown request leaves ds as it is; Close never replies.
          val nds = ds.get(request) match {
            case Some(v) =>
              if (close(v)) {
                if (family != "local" || ctx.log.isDebugEnabled) {
                  ctx.log.info(s"DS ${request}, ${ctx.self} has been closed")
                }
                ds - request
              } else ds
            case _ => ds
          }
          // A "local" worker stops once its last source is closed; other families keep running
          // empty.
          if (family == "local" && nds.isEmpty) {
            if (ctx.log.isDebugEnabled) {
              ctx.log.debug(s"DS ${ctx.self} stopped!")
            }
            Behaviors.stopped
          }
          else apply(family, nds)
        case c@SendOpen(opened, replyTo) =>
          replyTo ! opened
          Behaviors.same
        case c@Open(typeDs, request, options, k, replyTo) =>
          val nds = ds.get(request) match {
            // A repeated Open leaves the existing k unchanged and replies directly, since ds does
            // not change.
            case Some(_) =>
              if (ctx.log.isDebugEnabled) {
                ctx.log.debug(s"DS ${request}, ${ctx.self} has been already opened!")
              }
              replyTo ! Opened(typeDs, request)
              ds
            case _ =>
              try {
                typeDs match {
                  case "csv" =>
                    var myFormat: CSVFormat = defaultCSVFormat
                    var encoding = CSVReader.DEFAULT_ENCODING
                    var headers: List[String] = null

                    // An option name other than the three below raises a MatchError, which the
                    // catch at the end turns into an Error reply. An empty delimiter string fails
                    // the same way.
                    if (options != null) {
                      options.foreach { case (name, v) =>
                        name match {
                          case "delimiter" => if (v != null) myFormat = new DefaultCSVFormat { override val delimiter: Char = v.asInstanceOf[String].charAt(0) }
                          case "headers" => if (v != null) headers = v.asInstanceOf[List[String]]
                          case "encoding" => if (v != null) encoding = v.asInstanceOf[String]
                        }
                      }
                    }

                    val reader = CSVReader.open(new File(csvName(request)), encoding)(myFormat)
                    val iterator = if (headers == null) reader.iteratorWithHeaders else reader.iterator.map(r => headers.zip(r).toMap)
                    if (family != "local" || ctx.log.isDebugEnabled) {
                      ctx.log.info(s"DS ${request}, ${ctx.self} has been opened")
                    }
                    val st = CSVState(k, reader, iterator, request, format = myFormat, encoding = encoding, headers = headers)
                    // Prefetches the first row into _next. An empty file sets err instead of
                    // throwing, so Open still succeeds and the first Next replies Error.
                    st.getNext()
                    // Opened goes out through a SendOpen to self, so replyTo sees it only after
                    // this Open has returned and the new ds holding the source is in place.
                    ctx.self ! SendOpen(Opened(typeDs, request), replyTo)
                    ds + (request -> st)
                  case "sql" =>
                    // Splits at the first colon only, so "db1: select a:b" gives dsName "db1" and
                    // req "select a:b".
                    val i1 = request.indexOf(":")
                    if (i1 == -1) throw ActionException(s"The name of the sql data source in format 'name:sql request' is not specified: ${request}, ${ctx.self}")
                    val dsName = request.substring(0, i1).trim
                    val req = request.substring(i1 + 1, request.length).trim

                    val SQLConfig(dbUrl, username, password, _) = Library.sqlProperties(dsName)
                    // An empty username opens the connection without credentials.
                    val conn = if (username.isEmpty) java.sql.DriverManager.getConnection(dbUrl)
                    else java.sql.DriverManager.getConnection(dbUrl, username, password)
                    val statement = conn.createStatement()
                    val resultSet = try statement.executeQuery(req) catch { case e: Throwable => statement.close(); conn.close(); throw e }
                    if (family != "local" || ctx.log.isDebugEnabled) {
                      ctx.log.info(s"DS ${request}, ${ctx.self} has been opened")
                    }
                    // Stores req without the name prefix, so SQL error messages show only the
                    // query.
                    val st = SQLState(k, conn, req, resultSet, statement)
                    st.getNext()
                    ctx.self ! SendOpen(Opened(typeDs, request), replyTo)
                    ds + (request -> st)
                  case _ => throw ActionException(s"Unknown type of data source - ${typeDs}, ${ctx.self}")
                }
              } catch {
                case e: Throwable =>
                  ctx.log.error(s"Error open file ${request}", e)
                  replyTo ! Error(e)
                  ds
              }
          }
          apply(family, nds)
        case c@Next(typeDs, request, replyTo) =>
          if (ctx.log.isDebugEnabled) ctx.log.debug(s"next DS ${request}, ${ctx.self}")
          ds.get(request) match {
            case Some(st: CSVState) =>
              // Replies with the row fetched earlier, then prefetches the following one.
              if (st.err == null) {
                replyTo ! DataSet(st._next)
                st.getNext()
              } else {
                ctx.log.error(s"Error in ${request}", st.err)
                replyTo ! Error(st.err)
              }
            case Some(st: SQLState) =>
              if (st.err == null) {
                replyTo ! DataSet(st._next)
                st.getNext()
              } else {
                ctx.log.error(s"Error in ${request}", st.err)
                replyTo ! Error(st.err)
              }
            case Some(_) => ???
            case None =>
              // Thrown and caught at once so the log entry carries a stack trace.
              try {
                throw ActionException(s"There is't the data source ${request} id ${ds}, ${ctx.self}")
              } catch {
                case e: Throwable =>
                  log.error("NextUnique", e)
                  replyTo ! Error(e)
              }
          }
          Behaviors.same
        case c@Rand(typeDs, request, replyTo) =>
          ds.get(request) match {
            case Some(st: CSVState) =>
              try {
                if (st.src == null) {
                  // A reader of its own, so the source's reader and iterator go on serving Next.
                  val reader = CSVReader.open(new File(csvName(request)), st.encoding)(st.format)

                  val buf = mutable.Buffer[Array[String]]()
                  if (st.headers != null) buf += st.headers.toArray
                  reader.foreach { seq => buf += seq.toArray }
                  st.src = buf.toArray
                  reader.close()
                }
                // the first row holds the column names
                val current = rand(st.src.length - 1) + 1
                // With src holding a header plus 4 rows (length 5), rand(4) gives 0..3, so current
                // is 1..4; a header-only file gives nextInt(0), which throws and is answered with
                // Error.
                val rez = st.src(0).zip(st.src(current)).toMap
                replyTo ! DataSet(rez)
              } catch {
                case e: Throwable =>
                  ctx.log.error(s"Error in ${request}", e)
                  replyTo ! Error(e)
              }
            case Some(st: SQLState) =>
              try {
                if (st.src == null) {
                  // A statement of its own, so the source's result set goes on serving Next.
                  val statement = st.conn.createStatement()
                  val rs = statement.executeQuery(st.sqlRequest)

                  val buf = mutable.Buffer[Array[Any]]()
                  // The header row is built once, from the metadata seen on the first result row.
                  var head = false
                  while (rs.next()) {
                    val r = mutable.Buffer[Any]()
                    val n = mutable.Buffer[Any]()
                    for (i <- 1 to rs.getMetaData.getColumnCount) {
                      val (obj, _) = ResultSetUtil.get(rs, i)
                      val nm = rs.getMetaData.getColumnName(i)
                      if (!head) n += nm
                      r += obj
                    }
                    if (!head) {
                      head = true
                      buf += n.toArray
                    }
                    buf += r.toArray
                  }
                  rs.close()
                  statement.close()
                  st.src = buf.toArray
                  // All rows now live in src, so later Rand calls read only memory; the connection
                  // stays open for Next until Close.
                }

                // the first row holds the column names
                val current = rand(st.src.length - 1) + 1
                // Column names were stored as Any and are cast back to String keys.
                val rez = st.src(0).zip(st.src(current)).map { case (n, v) => (n.asInstanceOf[String], v) }.toMap
                replyTo ! DataSet(rez)
              } catch {
                case e: Throwable =>
                  ctx.log.error(s"Error in ${request}", e)
                  replyTo ! Error(e)
              }
            case Some(_) => ???
            case None =>
              try {
                throw ActionException(s"There is't the data source ${request} id ${ds}, ${ctx.self}")
              } catch {
                case e: Throwable =>
                  log.error("Rand", e)
                  replyTo ! Error(e)
              }
          }
          Behaviors.same
      }
    }
}
