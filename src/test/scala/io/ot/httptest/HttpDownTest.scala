package io.ot.httptest

import io.ot.*
import io.ot.builder.*
import org.junit.Assert.*
import org.junit.Test

import java.util.concurrent.{CompletableFuture, TimeUnit}
import scala.concurrent.duration.*

class HttpDownScript extends Script {
  def load: Load = Load("down" -> Load(Http("${down}/x")))
}

object HttpDownScript extends ScriptObj {
  def apply(): Script = new HttpDownScript
}

class WsDownScript extends Script {
  def load: Load = Load("down" -> Load(WsOpen("${wsDown}/ws")))
}

object WsDownScript extends ScriptObj {
  def apply(): Script = new WsDownScript
}

/** One user of each script. */
class DownScenario extends HandProfile {
  override def loadProfile: Map[ScriptObj, (Double, Int)] = Map(HttpDownScript -> (1.0, 1), WsDownScript -> (1.0, 1))
  def requestsNum: Int = 1
  def openThrottle: FiniteDuration = 0.seconds
  def runImmediately: Boolean = true
  def statPeriod: FiniteDuration = 5.seconds
}

class HttpDownTest {

  /**
   * An HTTP step without keep-alive (the connection is opened on Execute) and a WsOpen, each to a
   * refused port: both users fail to open and the test ends in an error instead of hanging.
   */
  @Test def aRefusedConnectionEndsTheTestInAnError(): Unit = {
    val port = TestKit.freePort()
    val error = new CompletableFuture[Throwable]()
    val system = App.startupTest("io.ot.httptest.DownScenario",
      TestKit.config(s"""app.vars { down = "http://127.0.0.1:$port", wsDown = "ws://127.0.0.1:$port" }"""),
      25251, "", onTestFinished = () => error.complete(null), onTestError = e => error.complete(e))
    try {
      assertNotNull("no error", error.get(30, TimeUnit.SECONDS))
      assertEquals("failed users: the HTTP one and the WebSocket one", 2, Client.numTestersError)
    }
    finally system.terminate()
  }
}
