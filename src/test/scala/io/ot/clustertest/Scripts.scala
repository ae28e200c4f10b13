package io.ot.clustertest

import io.ot.*
import io.ot.api.Pass
import io.ot.builder.*

import scala.concurrent.duration.*

/** A script run as a debug scenario (`ot run -s ... --rps X`): one GET per iteration. */
class RateScript extends Script {
  def load: Load = Load("hit" -> Load(Http("${baseUrl}/rate")))
}

/** A script that takes each user's name from the csv source `target/clustertest-users.csv` of family `fam`. */
class FamilyScript extends Script {
  var users: DS = null
  override def init: Load = Load(() => { users = "target/clustertest-users".fcsv("fam"); Pass })
  def load: Load = Load(() => { users.next(); Pass }, "user" -> Load(Http("${baseUrl}/${name}")))
}

object RateScript extends ScriptObj {
  def apply(): Script = new RateScript
}

/** Four users at one request a second each, for a long time: a test to stop. */
class LongScenario extends HandProfile {
  override def loadProfile: Map[ScriptObj, (Double, Int)] = Map(RateScript -> (4.0, 4))
  def requestsNum: Int = 300
  def openThrottle: FiniteDuration = 0.seconds
  def runImmediately: Boolean = true
  def statPeriod: FiniteDuration = 5.seconds
}
