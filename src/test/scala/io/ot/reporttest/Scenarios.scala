package io.ot.reporttest

import io.ot.*
import io.ot.Client.TransactionStatData
import io.ot.builder.*

import scala.collection.mutable
import scala.concurrent.duration.*

/** One user's step: the transaction "home" gets app.vars.baseUrl. */
class HomeScript extends Script {
  def load: Load = Load(
    "home" -> Load(Http("${baseUrl}/"))
  )
}

object HomeScript extends ScriptObj {
  def apply(): Script = new HomeScript
}

/** One user, 2 requests a second, `requestsNum` of them, a stats period of 1 s. */
abstract class OneUser(val requestsNum: Int) extends HandProfile {
  override def loadProfile: Map[ScriptObj, (Double, Int)] = Map(HomeScript -> (2.0, 1))
  def openThrottle: FiniteDuration = 0.seconds
  def runImmediately: Boolean = true
  def statPeriod: FiniteDuration = 1.second
}

class SixHits extends OneUser(6)

/** Would run for 100 s, but its threshold stops it at the first period that saw an answer over 2 s. */
class StopAtSlowAnswer extends OneUser(200) with Threshold {
  var rep: mutable.SortedMap[String, TransactionStatData] = mutable.SortedMap()
  def threshold: Array[(Boolean, String)] = Array((stat("max") > 2000, "slow answer"))
}
