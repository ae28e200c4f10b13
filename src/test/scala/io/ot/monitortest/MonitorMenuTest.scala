package io.ot.monitortest

import io.ot.*
import io.ot.monitor.TestMonitor
import javafx.application.Platform
import javafx.scene.control.{Menu, MenuItem}
import org.junit.Assert.*
import org.junit.Test

import java.util.concurrent.atomic.{AtomicInteger, AtomicReference}
import java.util.concurrent.{CompletableFuture, CountDownLatch, TimeUnit}

/** `ot client`: File ▸ Run lists the @ShowScenario classes of the default package and starts the chosen one. */
class MonitorMenuTest {
  import MonitorTest.{await, fx}

  private def items(menu: Menu): List[MenuItem] =
    Seq.tabulate(menu.getItems.size)(menu.getItems.get(_)).toList.flatMap {
      case m: Menu => items(m)
      case i => List(i)
    }

  @Test def fileRunStartsTheChosenShowScenarioClass(): Unit = {
    val hits = new AtomicInteger()
    val server = TestKit.httpServer { ex => hits.incrementAndGet(); TestKit.respond(ex, 200, "ok") }
    val finished = new CountDownLatch(1)
    Client.showTestMonitor = true
    Library.defaultPackage = "io.ot.monitortest"
    // As `ot client` starts: no scenario, the window waits for one chosen in its menu.
    val system = new AtomicReference[AnyRef]()
    // The window closes when Stop is pressed and startupTest returns then, before the test ends:
    // the system is ended only after it has.
    val runner = new Thread(() => system.set(App.startupTest("",
      TestKit.config(s"""app.vars.baseUrl = "http://127.0.0.1:${server.getAddress.getPort}""""), 25251, "",
      onTestFinished = () => finished.countDown())))
    runner.setDaemon(true)
    runner.start()
    try {
      await("the window did not open", 60)(TestMonitor.primaryStage != null && TestMonitor.primaryStage.isShowing)
      Thread.sleep(3000)
      assertEquals("nothing runs before a scenario is chosen", 0, hits.get)
      fx {
        val listed = items(TestMonitor.menuRun)
        assertEquals(List("MonitorScenario"), listed.map(_.getText))
        listed.head.fire()
      }
      await("the chosen scenario did not run", 60)(hits.get > 0 && fx(TestMonitor.viewNameTest.getText) == "MonitorScenario" &&
        fx(TestMonitor.viewStartedTesters.getText).nonEmpty && TestMonitor.rpsSeries.contains(Client.allTransactionsName))
      assertFalse(fx(TestMonitor.buttonStop.isDisabled))
      fx(TestMonitor.buttonStop.fire())
      assertTrue("the test did not stop", finished.await(60, TimeUnit.SECONDS))
    } finally {
      system.get match {
        case s: org.apache.pekko.actor.typed.ActorSystem[?] => s.terminate()
        case _ =>
      }
      server.stop(0)
    }
  }
}
