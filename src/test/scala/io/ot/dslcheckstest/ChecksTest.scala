/*
 * Runs one load scenario of three scripts against a local HTTP server that picks its body by path,
 * then asserts on what the run leaves behind: the request URIs the server saw, the run's records
 * and the messages the client logger printed. The lazy pair runs the scenario when the first test
 * reads paths or records, and a logback appender fills the causes queue. StepChecks and CodeChecks
 * put saved values into later URLs, so the tests prove each save by the URLs the server got.
 */
package io.ot.dslcheckstest

import io.ot.*
import io.ot.builder.*
import ch.qos.logback.classic.{Level, Logger}
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.AppenderBase
import org.junit.Assert.*
import org.junit.Test
import org.slf4j.LoggerFactory

import java.util.concurrent.ConcurrentLinkedQueue
import scala.concurrent.duration.*
import scala.jdk.CollectionConverters.*

object ChecksTest {
  /** The server got these paths; the run wrote these records. The scripts run once, for every test. */
  lazy val (paths, records) = run()
  /** What the client's stats report printed: the failed transactions' causes are there. */
  val causes = new ConcurrentLinkedQueue[String]()

  /** Runs the scenario against a server answering XML under /xml, text under /text and JSON elsewhere. */
  def run(): (List[String], Seq[String]) = {
    // Server handler threads add to this queue while the run goes on, so it has to be a concurrent
    // collection.
    val paths = new ConcurrentLinkedQueue[String]()
    val server = io.ot.TestKit.httpServer { ex =>
      val uri = ex.getRequestURI.toString
      paths.add(uri)
      // The first match wins: "/s/xml?name=ot&n=2" gets the XML body, "/c/text?id=7" the text
      // body, and every other path, "/s/json?count=2" included, the JSON body.
      val body = if uri.contains("/xml") then xml else if uri.contains("/text") then text else json
      io.ot.TestKit.respond(ex, 200, body)
    }
    // At INFO, the client's report lines reach the appender below, and being non-additive they are
    // not passed on to parent appenders.
    val report = LoggerFactory.getLogger("io.ot.Client$").asInstanceOf[Logger]
    report.setLevel(Level.INFO)
    report.setAdditive(false)
    report.addAppender(new AppenderBase[ILoggingEvent] {
      def append(e: ILoggingEvent): Unit = causes.add(e.getFormattedMessage)
      // Logback's AppenderBase drops events until it is started, so start() runs in the
      // constructor.
      start()
    })
    try {
      // The config line points app.vars.baseUrl at this server's random port, and the finally
      // stops the server even when the run throws.
      val records = io.ot.TestKit.runTest(classOf[ChecksScenario].getName,
        s"""app.vars.baseUrl = "http://127.0.0.1:${server.getAddress.getPort}"""")
      (paths.asScala.toList, records)
    } finally server.stop(0)
  }

  val json = """{"name":"ot","n":2,"items":[1,2,3]}"""
  val xml = """<r xmlns:a="urn:a"><a:id>7</a:id><v>x</v></r>"""
  /**
   * Two matches of id=\d+, so SubStrCount saves count as 2 and the all-matches regex equals
   * Seq("id=42", "id=43").
   */
  val text = "id=42; id=43"
}

/** Step form: each check and extractor after a request; the last transaction fails its check. */
class StepChecks extends Script {
  /**
   * Each transaction feeds the next: s.json saves name "ot" and n 2, s.xml saves v "x" and id "7",
   * and s.text saves count 2, which gives URLs such as /s/text?v=x&id=7. s.bad expects $.name to
   * be "other", so it fails on both iterations.
   */
  def load: Load = Load(
    "s.json" -> Load(Http("${baseUrl}/s/json"), StatusIs(200), StatusIn(201, 200),
      Jsonpath("$.name", CheckOperator.Eq, "ot", saveAs = "name"), Jsonpath("$.n", ">", 1), Jsonpath("$.items[*]", "==", Seq(1, 2, 3), limit = 3),
      Json, Check(("$.items", "==", Seq(1, 2, 3))), Check("$.n", "==", 2), Save(("$.n", "n"))),
    "s.xml" -> Load(Http("${baseUrl}/s/xml?name=${name}&n=${n}"), Xml("a" -> "urn:a"), Check(("/r/a:id", "==", "7")), Check(("/r/v", "in", Seq("x", "y"))),
      Save(("/r/v", "v")), Xpath("/r/a:id", "exists", saveAs = "id")),
    "s.text" -> Load(Http("${baseUrl}/s/text?v=${v}&id=${id}"), Regex("id=\\d+", CheckOperator.Eq, Seq("id=42", "id=43"), "ids", FirstAndAll.All),
      SubStr("id=4"), SubStro("id="), SubStrCount("id=", "count"), SubStrCounto("zz")),
    "s.count" -> Load(Http("${baseUrl}/s/json?count=${count}")),
    "s.bad" -> Load(Http("${baseUrl}/s/json"), Jsonpath("$.name", CheckOperator.Eq, "other"))
  )
}
object StepChecks extends ScriptObj { def apply(): Script = new StepChecks }

/** Code form: the same checks written as calls and asserts() in code steps. */
class CodeChecks extends Script {
  def load: Load = Load(
    "c.json" -> Load(Http("${baseUrl}/c/json"), () => {
      statusIs(200); statusIn(200); statusNot(500); statusLT(300); statusLTE(200); statusGT(100); statusGTE(200)
      jsonpath("$.name", CheckOperator.Eq, "ot", saveAs = "name")
      jsonpath("$.n", CheckOperator.Ge, 2)
      jsonpath("$.missing", CheckOperator.NotExists)
      bodyStringIs(ChecksTest.json); bodyBytesIs(ChecksTest.json.getBytes)
      responseTimeLT(10.seconds); responseTimeLTE(10.seconds)
      // The left and right bounds around "n":2, in the JSON body save n as 2, which c.xml sends on
      // as n=2.
      lrb("n", "\"n\":", ",")
      subStr("items"); subStrNotExists("zzz")
      asserts()
    }),
    "c.xml" -> Load(Http("${baseUrl}/c/xml?name=${name}&n=${n}"), () => {
      // The a prefix resolves only through this namespaces map, to the urn:a that the XML body
      // declares.
      xpath("/r/a:id", CheckOperator.Eq, "7", saveAs = "id", namespaces = Map("a" -> "urn:a"))
      xpath("/r/w", CheckOperator.NotExists)
      asserts()
    }),
    "c.text" -> Load(Http("${baseUrl}/c/text?id=${id}"), () => {
      // The first match, id=42, is saved as first, and c.first sends it as first=id=42.
      regex("id=\\d+", CheckOperator.In, Seq("id=42"), saveAs = "first")
      regex("id=\\d+", CheckOperator.Eq, Seq("id=42", "id=43"), limit = FirstAndAll.All)
      asserts()
    }),
    "c.first" -> Load(Http("${baseUrl}/c/json?first=${first}")),
    "c.bad" -> Load(Http("${baseUrl}/c/json"), () => { statusIs(201); asserts() })
  )
}
object CodeChecks extends ScriptObj { def apply(): Script = new CodeChecks }

/** Checks that cannot compare: a regex without a match and an xpath giving a vector, each against a String. */
class CompareChecks extends Script {
  def load: Load = Load(
    "x.cannot" -> Load(Http("${baseUrl}/x/xml"), () => { regex("zz=\\d+", CheckOperator.Eq, "zz=1"); xpath("/r/*", CheckOperator.Eq, "7"); asserts() })
  )
}
object CompareChecks extends ScriptObj { def apply(): Script = new CompareChecks }

/** One user per script, two iterations each. */
class ChecksScenario extends HandProfile {
  /**
   * One user per script, so with requestsNum 2 each passing transaction leaves two OK group
   * records and each failing one leaves two KO records.
   */
  override def loadProfile: Map[ScriptObj, (Double, Int)] = Map(StepChecks -> (20.0, 1), CodeChecks -> (20.0, 1), CompareChecks -> (20.0, 1))
  def requestsNum: Int = 2
  def openThrottle: FiniteDuration = 0.seconds
  def runImmediately: Boolean = true
  def statPeriod: FiniteDuration = 1.second
}

class ChecksTest {
  import ChecksTest.*

  /**
   * Counts GROUP records by name, which follows the first tab, and by status, which comes after
   * the last tab; for s.bad with KO this gives 2.
   */
  def groups(name: String, status: String): Int = records.count(l => l.startsWith(s"GROUP\t$name\t") && l.endsWith(s"\t$status"))
  /**
   * Matches by suffix, and the URIs keep their query strings, so a path with a query also checks
   * the saved values.
   */
  def hits(path: String): Int = paths.count(_.endsWith(path))

  @Test def stepFormChecksPassSaveAndAFailedCheckFailsTheRequest(): Unit = {
    // each saved value came back in the next request: name and n from JSON, v and id from XML, count from text
    assertEquals(List(2, 2, 2), List("/s/xml?name=ot&n=2", "/s/text?v=x&id=7", "/s/json?count=2").map(hits))
    assertEquals(List(2, 2, 2, 2, 0), List("s.json", "s.xml", "s.text", "s.count", "s.bad").map(groups(_, "OK")))
    assertEquals(2, groups("s.bad", "KO"))
    assertTrue(Client.existsError)
    assertTrue(causes.asScala.mkString, causes.asScala.exists(_.contains("Value of JSON path $.name \"ot\" does not match == \"other\"!")))
  }

  @Test def codeFormChecksPassSaveAndAFailedCheckFailsTheRequest(): Unit = {
    assertEquals(List(2, 2, 2), List("/c/xml?name=ot&n=2", "/c/text?id=7", "/c/json?first=id=42").map(hits))
    assertEquals(List(2, 2, 2, 2, 0), List("c.json", "c.xml", "c.text", "c.first", "c.bad").map(groups(_, "OK")))
    assertEquals(2, groups("c.bad", "KO"))
    assertTrue(causes.asScala.mkString, causes.asScala.exists(_.contains("Response status 200 is not 201!")))
  }

  @Test def checksThatCannotCompareFailTheirCheck(): Unit = {
    assertEquals(2, groups("x.cannot", "KO"))
    for (c <- List("Pattern zz=\\d+ value [", "is not == \"zz=1\"!", "XPath /r/* value [", "is not == \"7\"!"))
      assertTrue(causes.asScala.mkString, causes.asScala.exists(_.contains(c)))
  }

  @Test def aBigDecimalNodeGivesItsValue(): Unit =
    assertEquals(BigDecimal("1.25"), new TestContextImpl(() => null).jsonValue(com.fasterxml.jackson.databind.node.DecimalNode.valueOf(new java.math.BigDecimal("1.25"))))
}
