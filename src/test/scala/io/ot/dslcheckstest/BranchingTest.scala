/*
 * Checks the branching DSL end to end. Three scripts use loops, conditions, switches and failure
 * handlers to call paths on a local HTTP server, and BranchingScenario runs them for two
 * iterations. The server counts hits by path and query, and a logback appender on the Scripter
 * logger collects the messages of logged failures. The test compares each count with what its
 * construct should give. A second test drives a _DoSwitch's init steps directly and records the
 * order its branches run.
 */
package io.ot.dslcheckstest

import io.ot.*
import io.ot.builder.*
import io.ot.commons.session.TestContext
import io.ot.commons.validation.Success
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.AppenderBase
import org.junit.Assert.*
import org.junit.Test
import org.slf4j.LoggerFactory

import java.util.concurrent.{ConcurrentHashMap, ConcurrentLinkedQueue}
import java.util.concurrent.atomic.AtomicInteger
import scala.concurrent.duration.*
import scala.jdk.CollectionConverters.*

/** Loops: each runs its request as many times as its count, condition or time gives. */
class BranchLoops extends Script {
  /**
   * Loop counters start at 0, so Repeat(3, "r") calls r=0, 1 and 2 and never r=3. The function
   * after it sets n to 2 and go to false, so Repeat("n") runs twice and AsLongAs("go") not at all.
   * The a counter passes 0, 1, 2 and w passes 0, 1, giving three and two calls; DoWhile tests
   * after its body, so a false condition still runs it once. Forever calls /forever three times
   * before its body leaves the script, so /never is never reached.
   */
  def load: Load = Load(
    Repeat(3, "r", Http("${baseUrl}/repeat?r=${r}")),
    (tc: TestContext) => { tc("n") = 2L; tc("dur") = 300.millis; tc("go") = false; tc("more") = true },
    Repeat("n", "", Http("${baseUrl}/repeat-named")),
    During(300.millis, "d")(Http("${baseUrl}/during")),
    During("dur")(Http("${baseUrl}/during-named")),
    AsLongAs("go", "", true, Http("${baseUrl}/aslongas-named")),
    AsLongAs(() => tc[Long]("a") < 3, "a", true, Http("${baseUrl}/aslongas")),
    AsLongAsDuring(() => tc[Long]("ad") < 2, 1.minute, "ad", true, Http("${baseUrl}/aslongasduring")),
    AsLongAsDuring(() => true, 300.millis, "", true, Http("${baseUrl}/aslongasduring-time")),
    DoWhile(() => tc[Long]("w") < 2, "w")(Http("${baseUrl}/dowhile")),
    DoWhile(() => false)(Http("${baseUrl}/dowhile-once")),
    DoWhileDuring(() => tc[Long]("dd") < 2, 1.minute, "dd")(Http("${baseUrl}/dowhileduring")),
    DoWhileDuring(() => true, 300.millis)(Http("${baseUrl}/dowhileduring-time")),
    // a first pass longer than the duration is the only pass, and runs to its end
    During(300.millis, "", false)(Http("${baseUrl}/during-long"), () => thinkTime(500.millis), Http("${baseUrl}/during-long-end")),
    AsLongAsDuring(() => true, 300.millis, "", false, Http("${baseUrl}/aslongasduring-long"), () => thinkTime(500.millis), Http("${baseUrl}/aslongasduring-long-end")),
    DoWhileDuring(() => true, 300.millis)(Http("${baseUrl}/dowhileduring-long"), () => thinkTime(500.millis), Http("${baseUrl}/dowhileduring-long-end")),
    // without exitASAP a condition turned false in the first pass ends the loop after that pass
    AsLongAs("more", "", false, Http("${baseUrl}/aslongas-more"), (tc: TestContext) => tc("more") = false, Http("${baseUrl}/aslongas-more-end")),
    Loop(Load(Http("${baseUrl}/loop")), tc => Success(tc[Int]("l") < 2), "l", true, false),
    Foreach(List("x", "y"), "item", "fi")(new ForeachBody),
    Forever("f")(new ForeverBody),
    Http("${baseUrl}/never")
  )
}
/**
 * Foreach runs this body once for each element, with the element under item, so two calls per
 * iteration.
 */
class ForeachBody extends Script { def load: Load = Load(Http("${baseUrl}/foreach?item=${item}")) }
/** Forever runs until the body leaves the script on its third pass. */
class ForeverBody extends Script {
  /**
   * Reads f, the Forever counter named in BranchLoops; at 2, exitHere leaves the whole script, not
   * just the loop.
   */
  def load: Load = Load(Http("${baseUrl}/forever"), () => if tc[Long]("f") >= 2 then exitHere() else empty)
}
object BranchLoops extends ScriptObj { def apply(): Script = new BranchLoops }

/** Conditions, switches and retries: each runs the branch or the passes its condition gives. */
class BranchIfs extends Script {
  /**
   * The first function sets the values the named forms read: key a picks the a branch, list gives
   * two Foreach passes, flag turns DoIf on. TryMax(3, "t") fails its assert at t=0 and passes at
   * t=1, so t=2 is never called; TryMaxGatling's g passes only at 2, using all three tries. After
   * ExitBlockOnFail's assert fails, the rest of that block is skipped, but /after-exitblock,
   * outside it, still runs.
   */
  def load: Load = Load(
    (tc: TestContext) => { tc("flag") = true; tc("key") = "a"; tc("list") = List("p", "q") },
    DoSwitch("key", "a" -> Http("${baseUrl}/switch-named-a"), "b" -> Http("${baseUrl}/switch-named-b")),
    Foreach("list", "it")(new ForeachNamed),
    Repeat(2, "o", Repeat(2, "i", Http("${baseUrl}/nested?o=${o}&i=${i}"))),
    DoIf(() => true, Http("${baseUrl}/doif-yes")),
    DoIf(() => false, Http("${baseUrl}/doif-no")),
    DoIf("flag", Http("${baseUrl}/doif-flag")),
    DoIfOrElse(() => false)(Http("${baseUrl}/doiforelse-then"))(Http("${baseUrl}/doiforelse-else")),
    If(Load(Http("${baseUrl}/if-then")), Load(Http("${baseUrl}/if-else")), _ => Success(true)),
    DoSwitch(() => "b", "a" -> Load(Http("${baseUrl}/switch-a")), "b" -> Http("${baseUrl}/switch-b")),
    DoSwitchOrElse(() => "z")("a" -> Load(Http("${baseUrl}/switchorelse-a")))(Http("${baseUrl}/switchorelse-else")),
    "retries" -> Load(
      TryMax(3, "t")(Http("${baseUrl}/trymax?t=${t}"), (tc: TestContext) => assert(tc[Int]("t") >= 1, "try again")),
      TryMaxGatling(Load(Http("${baseUrl}/trymaxgatling?g=${g}"), (tc: TestContext) => assert(tc[Int]("g") >= 2, "try again")),
        _ => Success(3), "g"),
      ExitBlockOnFail(Http("${baseUrl}/exitblock"), () => assert(false, "leave the block"), Http("${baseUrl}/exitblock-rest")),
      Http("${baseUrl}/after-exitblock"))
  )
}
class ForeachNamed extends Script { def load: Load = Load(Http("${baseUrl}/foreach-named?it=${it}")) }
object BranchIfs extends ScriptObj { def apply(): Script = new BranchIfs }

/** A failure inside StopUserOnFail stops the user: no more steps, no second iteration. */
class BranchStop extends Script {
  /**
   * The failed assert stops the user in its first iteration: /stopuser is hit once, and neither
   * the rest of the block, the step after it nor a second iteration runs.
   */
  def load: Load = Load(
    StopUserOnFail(Http("${baseUrl}/stopuser"), () => assert(false, "stop"), Http("${baseUrl}/stopuser-rest")),
    Http("${baseUrl}/after-stopuser")
  )
}
object BranchStop extends ScriptObj { def apply(): Script = new BranchStop }

/** One user per script, two iterations each. */
class BranchingScenario extends HandProfile {
  override def loadProfile: Map[ScriptObj, (Double, Int)] = Map(BranchLoops -> (20.0, 1), BranchIfs -> (20.0, 1), BranchStop -> (20.0, 1))
  def requestsNum: Int = 2
  def openThrottle: FiniteDuration = 0.seconds
  def runImmediately: Boolean = true
  def statPeriod: FiniteDuration = 1.second
}

class BranchingTest {

  @Test def eachConstructRunsItsStepsAsOftenAndOnTheBranchItsConditionGives(): Unit = {
    val hits = new ConcurrentHashMap[String, AtomicInteger]()
    val server = io.ot.TestKit.httpServer { ex =>
      // Keys hits by path and query; replaceFirst strips any scheme and host, so an absolute
      // request URI and a plain path count under the same key.
      hits.computeIfAbsent(ex.getRequestURI.toString.replaceFirst("^http://[^/]+", ""), _ => new AtomicInteger()).incrementAndGet()
      io.ot.TestKit.respond(ex, 200, "ok")
    }
    // a step that fails inside TryMax, ExitBlockOnFail or StopUserOnFail is logged with its cause
    val causes = new ConcurrentLinkedQueue[String]()
    // Keeps the message of each throwable logged by Scripter; start() is needed because logback
    // drops events sent to an appender that has not been started.
    LoggerFactory.getLogger("io.ot.Scripter").asInstanceOf[Logger].addAppender(new AppenderBase[ILoggingEvent] {
      def append(e: ILoggingEvent): Unit = Option(e.getThrowableProxy).foreach(t => causes.add(t.getMessage))
      start()
    })
    try io.ot.TestKit.runTest(classOf[BranchingScenario].getName, s"""app.vars.baseUrl = "http://127.0.0.1:${server.getAddress.getPort}"""")
    finally server.stop(0)
    def got(path: String): Int = Option(hits.get(path)).fold(0)(_.get)
    // two iterations of each script, except BranchStop, whose user stops in the first
    val expected = Map(
      "/repeat?r=0" -> 2, "/repeat?r=1" -> 2, "/repeat?r=2" -> 2, "/repeat?r=3" -> 0, "/repeat-named" -> 4, "/aslongas-named" -> 0,
      "/aslongas" -> 6, "/aslongasduring" -> 4, "/dowhile" -> 4, "/dowhile-once" -> 2, "/dowhileduring" -> 4, "/loop" -> 4,
      "/during-long" -> 2, "/during-long-end" -> 2, "/aslongasduring-long" -> 2, "/aslongasduring-long-end" -> 2,
      "/dowhileduring-long" -> 2, "/dowhileduring-long-end" -> 2, "/aslongas-more" -> 2, "/aslongas-more-end" -> 2,
      "/foreach?item=x" -> 2, "/foreach?item=y" -> 2, "/forever" -> 6, "/never" -> 0,
      "/switch-named-a" -> 2, "/switch-named-b" -> 0, "/foreach-named?it=p" -> 2, "/foreach-named?it=q" -> 2,
      "/nested?o=0&i=0" -> 2, "/nested?o=0&i=1" -> 2, "/nested?o=1&i=0" -> 2, "/nested?o=1&i=1" -> 2,
      "/doif-yes" -> 2, "/doif-no" -> 0, "/doif-flag" -> 2, "/doiforelse-then" -> 0, "/doiforelse-else" -> 2,
      "/if-then" -> 2, "/if-else" -> 0, "/switch-a" -> 0, "/switch-b" -> 2, "/switchorelse-a" -> 0, "/switchorelse-else" -> 2,
      "/trymax?t=0" -> 2, "/trymax?t=1" -> 2, "/trymax?t=2" -> 0,
      "/trymaxgatling?g=0" -> 2, "/trymaxgatling?g=1" -> 2, "/trymaxgatling?g=2" -> 2,
      "/exitblock" -> 2, "/exitblock-rest" -> 0, "/after-exitblock" -> 2,
      "/stopuser" -> 1, "/stopuser-rest" -> 0, "/after-stopuser" -> 0)
    // Maps every expected path to its actual count, so a failure shows all mismatches at once, not
    // only the first.
    assertEquals(expected, expected.map((k, _) => k -> got(k)))
    // time-bound loops run at least once a pass and end
    for (p <- List("/during", "/during-named", "/aslongasduring-time", "/dowhileduring-time")) assertTrue(s"$p ${got(p)}", got(p) >= 2)
    // Each failure handler must have logged its assert's message, so a retry, block exit or stop
    // that left no log fails here.
    for (c <- List("try again", "leave the block", "stop")) assertTrue(causes.asScala.mkString, causes.asScala.exists(_.contains(c)))
  }

  /** Init runs every branch of a switch, then its else branch, past a branch that has no steps. */
  @Test def switchInitRunsEveryBranch(): Unit = {
    val ran = collection.mutable.Buffer[String]()
    def load(steps: Any*) = io.ot.branching._Load(steps.toArray, null, 1)
    // Each step records its name when run and returns Empty, so ran shows which branches init
    // visited and in what order.
    def step(name: String) = () => { ran += name; io.ot.api.Empty }
    // Branch b has no steps and the selector always gives a, yet init must still visit c and the
    // else branch.
    val switch = io.ot.branching._DoSwitch(null, Map("a" -> load(step("a")), "b" -> load(), "c" -> load(step("c"))), load(step("else")), () => "a", null)
    // Each pass calls coInit and then nextInitStep, and the loop stops once isInitStepsEnd is
    // true; the work sits in the condition block, so the body is empty.
    while { switch.coInit; switch.nextInitStep(); !switch.isInitStepsEnd } do ()
    assertEquals(List("a", "c", "else"), ran.toList)
  }
}
