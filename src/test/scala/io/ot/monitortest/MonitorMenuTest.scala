/*
 * Starts the app with an empty class name, as `ot client` does, with the monitor on and a local
 * HTTP server that counts hits. It then fires the only File ▸ Run entry on the JavaFX thread and
 * checks that the scenario starts and that Stop ends it.
 */
package io.ot.monitortest

import io.ot.*
import io.ot.monitor.TestMonitor
import javafx.application.Platform
import javafx.scene.control.{Menu, MenuItem}
import org.junit.Assert.*
import org.junit.Test

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.{CompletableFuture, CountDownLatch, TimeUnit}

/** `ot client`: File ▸ Run lists the @ShowScenario classes of the default package and starts the chosen one. */
class MonitorMenuTest {
  import MonitorTest.{await, end, fx, startWithMonitor}

  /**
   * Flattens submenus depth-first into their leaf items, keeping menu order.
   */
  private def items(menu: Menu): List[MenuItem] =
    Seq.tabulate(menu.getItems.size)(menu.getItems.get(_)).toList.flatMap {
      case m: Menu => items(m)
      case i => List(i)
    }

  @Test def fileRunStartsTheChosenShowScenarioClass(): Unit = {
    val hits = new AtomicInteger()
    val server = TestKit.httpServer { ex => hits.incrementAndGet(); TestKit.respond(ex, 200, "ok") }
    val finished = new CountDownLatch(1)
    // As `ot client` starts: no scenario, the window waits for one chosen in its menu.
    val (_, system) = startWithMonitor("", server, finished)
    try {
      await("the window did not open", 60)(TestMonitor.primaryStage != null && TestMonitor.primaryStage.isShowing)
      // Three seconds give a run that started by itself time to hit the server, so zero hits shows
      // that nothing ran.
      Thread.sleep(3000)
      assertEquals("nothing runs before a scenario is chosen", 0, hits.get)
      fx {
        val listed = items(TestMonitor.menuRun)
        assertEquals(List("MonitorScenario"), listed.map(_.getText))
        listed.head.fire()
      }
      // The run counts as started only once the server has been hit, the name and started-user
      // views are filled in, and the all-transactions series exists.
      await("the chosen scenario did not run", 60)(hits.get > 0 && fx(TestMonitor.viewNameTest.getText) == "MonitorScenario" &&
        fx(TestMonitor.viewStartedTesters.getText).nonEmpty && TestMonitor.rpsSeries.contains(Client.allTransactionsName))
      assertFalse(fx(TestMonitor.buttonStop.isDisabled))
      fx(TestMonitor.buttonStop.fire())
      // finished is counted down by onTestFinished, which startWithMonitor wires in.
      assertTrue("the test did not stop", finished.await(60, TimeUnit.SECONDS))
    } finally end(system, server)
  }
}
