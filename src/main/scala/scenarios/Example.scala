package scenarios

import io.ot.*
import io.ot.api.annotation.ShowScenario
import io.ot.builder.*

import scala.concurrent.duration.*

/** One virtual user's steps: the transaction "home" gets the page at app.vars.baseUrl. */
class ExampleScript extends Script {
  def load: Load = Load(
    "home" -> Load(Http("${baseUrl}/"))
  )
}

object ExampleScript extends ScriptObj {
  def apply(): Script = new ExampleScript
}

/** Two users together make 2 requests a second, 10 iterations each, then the test ends. */
@ShowScenario
class Example extends HandProfile {
  override def loadProfile: Map[ScriptObj, (Double, Int)] = Map(ExampleScript -> (2.0, 2))
  def requestsNum: Int = 10
  def openThrottle: FiniteDuration = 0.seconds
  def runImmediately: Boolean = true
  def statPeriod: FiniteDuration = 5.seconds
}
