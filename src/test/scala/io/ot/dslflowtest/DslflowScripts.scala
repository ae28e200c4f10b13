/*
 * Defines the scripts and load profiles that the flow tests run against a Recorder server. Each
 * Script builds its steps in load, and its companion ScriptObj is the factory that profiles name.
 * HandProfile maps a script to a (rate, users) pair, while Stress, Max and Rel wrap a ScenarioObj.
 * Each request goes to ${baseUrl} plus its own path, so the tests count hits per path to see which
 * steps ran.
 */
package io.ot.dslflowtest

import io.ot.*
import io.ot.builder.*
import io.ot.commons.session.TestContext
import io.ot.commons.validation.Success

import scala.concurrent.duration.*

/** One request per iteration to /p/<name>. */
class PingScript extends Script {
  def load: Load = Load("ping" -> Load(Http("${baseUrl}/p/ping")))
}
object PingScript extends ScriptObj { def apply(): Script = new PingScript }

class PongScript extends Script {
  def load: Load = Load("pong" -> Load(Http("${baseUrl}/p/pong")))
}
object PongScript extends ScriptObj { def apply(): Script = new PongScript }

/** 2 users of PingScript at 4 rps and 1 user of PongScript at 2 rps, 3 iterations each. */
class HandRates extends HandProfile {
  /**
   * ProfileKindsTest expects 2 × 3 = 6 pings, 1 × 3 = 3 pongs and three users, with pong's first
   * and last hits at least 500 ms apart at 2 rps.
   */
  override def loadProfile: Map[ScriptObj, (Double, Int)] = Map(PingScript -> (4.0, 2), PongScript -> (2.0, 1))
  def requestsNum: Int = 3
  def openThrottle: FiniteDuration = 0.seconds
  def runImmediately: Boolean = true
  def statPeriod: FiniteDuration = 1.second
}

/** loadScripts: testersNum users of each script, no rate, 2 iterations each. */
class HandScripts extends HandProfile {
  override def loadScripts: Set[ScriptObj] = Set(PingScript, PongScript)
  /**
   * Each script in loadScripts gets two users: four users in all and 2 × 2 = 4 hits on each path.
   */
  override def testersNum: Int = 2
  def requestsNum: Int = 2
  def openThrottle: FiniteDuration = 10.millis
  def runImmediately: Boolean = true
  def statPeriod: FiniteDuration = 1.second
}

class Debug extends DebugScenario {
  val script: ScriptObj = PingScript
  def testersNum: Int = 2
  def requestsNum: Int = 3
  def openThrottle: FiniteDuration = 0.seconds
  def runImmediately: Boolean = true
  def statPeriod: FiniteDuration = 1.second
  /**
   * Two PingScript users with three iterations each make six pings, spread over at least 400 ms at
   * 5 rps.
   */
  override def rps: Double = 5
}

/** Its first request fails, so a functional run stops before the second. */
class FailThenPing extends Script {
  /**
   * The Recorder answers 404 to /p/fail, so ProfileKindsTest sees exit code 1 and only that one
   * request.
   */
  def load: Load = Load(Http("${baseUrl}/p/fail"), Http("${baseUrl}/p/ping"))
}
object FailThenPing extends ScriptObj { def apply(): Script = new FailThenPing }

class Functional extends FunctionalScenario {
  val script: ScriptObj = FailThenPing
  override def runImmediately = true
}

/** Transactions as scripts: a ComplexProfile's targets name transactions. */
class TxA extends Script { def load: Load = Load(Http("${baseUrl}/p/a")) }
object TxA extends ScriptObj { def apply(): Script = new TxA }
class TxB extends Script { def load: Load = Load(Http("${baseUrl}/p/b")) }
object TxB extends ScriptObj { def apply(): Script = new TxB }
class OnlyA extends Script { def load: Load = Load(1 -> TxA) }
object OnlyA extends ScriptObj { def apply(): Script = new OnlyA }
/**
 * ProfilesTest expects AandB solved at 1 rps, which covers TxB's target and 1 of TxA's 3, leaving
 * 2 rps of TxA to OnlyA.
 */
class AandB extends Script { def load: Load = Load(1 -> TxA, 1 -> TxB) }
object AandB extends ScriptObj { def apply(): Script = new AandB }

class Complex extends ComplexProfile {
  val loadScripts: Set[ScriptObj] = Set(OnlyA, AandB)
  val loadProfile: Map[ScriptObj, Int] = Map(TxA -> 3, TxB -> 1)
  val pacingReserve: Double = 0.0
  def testersNum: Int = 0
  def requestsNum: Int = 2
  def openThrottle: FiniteDuration = 0.seconds
  def runImmediately: Boolean = true
  def statPeriod: FiniteDuration = 1.second
}

/** 5 users at 1 rps in all, opened at random within a second (a negative openThrottle), 1 iteration each. */
class RandomOpen extends HandProfile {
  override def loadProfile: Map[ScriptObj, (Double, Int)] = Map(PingScript -> (1.0, 5))
  def requestsNum: Int = 1
  def openThrottle: FiniteDuration = -1.millis
  def runImmediately: Boolean = true
  def statPeriod: FiniteDuration = 1.second
}

object HandRatesObj extends ScenarioObj {
  def apply(): Scenario = new HandProfile {
    override def loadProfile: Map[ScriptObj, (Double, Int)] = Map(PingScript -> (5.0, 1))
    def requestsNum: Int = -1
    def openThrottle: FiniteDuration = 0.seconds
    def runImmediately: Boolean = true
    def statPeriod: FiniteDuration = 1.second
  }
}

/**
 * ProfileKindsTest expects two users: the second opens about one 2 s step after the first, and the
 * first ends well before the second.
 */
class StressOf extends Stress {
  val scenario: ScenarioObj = HandRatesObj
  val stepDuration: FiniteDuration = 2.seconds
  val startK: Int = 1
  val stepK: Int = 1
}

/**
 * With two steps, the second user opens a step after the first, and both end within a second of
 * each other.
 */
class MaxOf extends Max {
  val scenario: ScenarioObj = HandRatesObj
  val stepsNumber: Int = 2
  val stepDuration: FiniteDuration = 2.seconds
  val startK: Int = 1
  val stepK: Int = 1
}

class RelOf extends Rel {
  val scenario: ScenarioObj = HandRatesObj
  val testDuration: FiniteDuration = 3.seconds
  val startK: Int = 2
}

/**
 * Not a profile, so ProfileKindsTest expects it to be refused with exit code 1 and no requests.
 */
class Plain extends Scenario {
  def testersNum: Int = 2
  def requestsNum: Int = 2
  def openThrottle: FiniteDuration = 0.seconds
  def runImmediately: Boolean = true
  def statPeriod: FiniteDuration = 1.second
}

class Counted extends Script { def load: Load = Load(Http("${baseUrl}/s/count")) }
object Counted extends ScriptObj { def apply(): Script = new Counted }
class ByValue extends Script { def load: Load = Load(Http("${baseUrl}/s/v/${v}/${w}"), Http("${baseUrl}/s/v2/${v}")) }
object ByValue extends ScriptObj { def apply(): Script = new ByValue }
class Nested extends Script { def load: Load = Load(Http("${baseUrl}/s/nested")) }
object Nested extends ScriptObj { def apply(): Script = new Nested }

class Steps extends Script {
  /**
   * init runs before load and stores fromInit as i1, so load's first request goes to /s/first/i1.
   */
  override def init: Load = Load(Http("${baseUrl}/s/init"), (tc: TestContext) => tc.update("fromInit", "i1"))
  def load: Load = Load(
    Http("${baseUrl}/s/first/${fromInit}"),
    "tx" -> Load(Http("${baseUrl}/s/tx"), () => thinkTime(400.millis), Http("${baseUrl}/s/afterThink"), () => thinkTime(10.millis)),
    Nested,
    2 -> Counted,
    0 -> Counted,
    Map("v" -> List("a", "b"), "w" -> List(1, 2)) -> ByValue,
    () => tc.update("code", "c0"),
    (tc: TestContext) => tc.update("code1", tc[String]("code") + "c1"),
    Http("${baseUrl}/s/last/${code1}"),
    () => thinkTime(100.millis)
  )
}

class ByName extends Script { def load: Load = Load(Http("${baseUrl}/t/range/$r")) }
object ByName extends ScriptObj { def apply(): Script = new ByName }

class Templates extends Script {
  /**
   * TemplatesTest traces these steps: greet expands to hi-bob-cfg with appVar taken from config,
   * and fromCode becomes hi-bob-cfg.true.7 because missing is absent and num reads as 7. The range
   * sends cfg, then z, and the last request fails because undefinedVar does not exist.
   */
  def load: Load = Load(
    Vars("name" -> "bob", "n" -> 7, "method" -> "POST"),
    Template("greet" -> "hi-${name}-$appVar", "num" -> "${n}"),
    Http("${baseUrl}/t/$greet", method = "${method}", body = "b=$num", headers = Map("X-T" -> "h-${name}")),
    () => tc.update("fromCode", tco[String]("greet").getOrElse("none") + "." + tco[String]("missing").isLeft + "." + "num".tc[Int]),
    Http("${baseUrl}/t/code/${fromCode}"),
    Map("r" -> List("${appVar}", "z")) -> ByName,
    () => """{"type":"template","template":{"replacements":{"objVar":"o-${name}"}}}""".obj(),
    Http("${baseUrl}/t/obj/$objVar"),
    Http("${baseUrl}/t/missing/${undefinedVar}")
  )
}

/** Iteration counter kept by the script instance (variables are reset on each iteration). */
abstract class Counting extends Script {
  /**
   * Lives on the script instance, so it keeps counting across iterations.
   */
  var iter = 0
  def count: () => Any = () => { iter += 1; tc.update("iter", iter) }
}
class ExitA extends Counting { def load: Load = Load(count, Http("${baseUrl}/x/a1"), ExitHere, Http("${baseUrl}/x/a2")) }
object ExitA extends ScriptObj { def apply(): Script = new ExitA }
class ExitIfB extends Counting {
  /**
   * Odd iterations exit before b2, so of four iterations only 2 and 4 reach it: b2 gets 2 hits.
   */
  def load: Load = Load(count, Http("${baseUrl}/x/b1"), ExitHereIf(tc => Success(tc[Int]("iter") % 2 == 1)), Http("${baseUrl}/x/b2"))
}
object ExitIfB extends ScriptObj { def apply(): Script = new ExitIfB }
class StopC extends Counting { def load: Load = Load(count, Http("${baseUrl}/x/c1"), StopUser, Http("${baseUrl}/x/c2")) }
object StopC extends ScriptObj { def apply(): Script = new StopC }
class StopIfD extends Counting {
  /**
   * stop is true only on iteration 2, so d1 is hit twice and d2 once, on iteration 1.
   */
  def load: Load = Load(count, () => tc.update("stop", iter == 2), Http("${baseUrl}/x/d1"), StopUserIf("stop"), Http("${baseUrl}/x/d2"))
}
object StopIfD extends ScriptObj { def apply(): Script = new StopIfD }
class CloseE extends Counting { def load: Load = Load(count, Http("${baseUrl}/x/e1"), CloseStep, Http("${baseUrl}/x/e2")) }
object CloseE extends ScriptObj { def apply(): Script = new CloseE }
class CodeG extends Counting {
  def load: Load = Load(count, Http("${baseUrl}/x/g1"),
    () => iter match { case 1 => exitHere() case 2 => close() case _ => stopUser() },
    Http("${baseUrl}/x/g2"))
}
object CodeG extends ScriptObj { def apply(): Script = new CodeG }
class StopTestH extends Counting {
  /**
   * On iteration 2, stopTest runs before h1, so h1 is hit only once.
   */
  def load: Load = Load(count, () => if (iter == 2) stopTest("enough") else empty, Http("${baseUrl}/x/h1"))
}
object StopTestH extends ScriptObj { def apply(): Script = new StopTestH }

class Exits extends HandProfile {
  override def loadProfile: Map[ScriptObj, (Double, Int)] =
    Map(ExitA -> (0.0, 1), ExitIfB -> (0.0, 1), StopC -> (0.0, 1), StopIfD -> (0.0, 1), CloseE -> (0.0, 1), CodeG -> (0.0, 1), StopTestH -> (0.2, 1))
  def requestsNum: Int = 4
  def openThrottle: FiniteDuration = 0.seconds
  def runImmediately: Boolean = true
  def statPeriod: FiniteDuration = 1.second
}
