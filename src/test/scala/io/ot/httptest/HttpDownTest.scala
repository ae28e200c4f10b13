package io.ot.httptest

import io.ot.*
import io.ot.builder.*
import org.junit.Assert.*
import org.junit.Test

import java.net.{InetAddress, ServerSocket}
import java.util.concurrent.{CompletableFuture, TimeUnit}

class HttpDownScript extends Script {
  def load: Load = Load("down" -> Load(Http("${down}/x")))
}

object HttpDownScript extends ScriptObj {
  def apply(): Script = new HttpDownScript
}

class HttpDownTest {

  /** Without keep-alive the connection is opened on Execute: when it is refused the test ends in an error instead of hanging. */
  @Test def aRefusedConnectionEndsTheTestInAnError(): Unit = {
    val port = { val s = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")); try s.getLocalPort finally s.close() }
    val error = new CompletableFuture[Throwable]()
    val system = App.startupTest("io.ot.httptest.HttpDownScript", TestKit.config(s"""app.vars.down = "http://127.0.0.1:$port""""),
      25251, "", onTestFinished = () => error.complete(null), onTestError = e => error.complete(e))
    try assertNotNull("no error", error.get(30, TimeUnit.SECONDS))
    finally system.terminate()
  }
}
