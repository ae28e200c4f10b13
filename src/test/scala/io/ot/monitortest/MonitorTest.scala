package io.ot.monitortest

import io.ot.*
import io.ot.api.annotation.ShowScenario
import io.ot.builder.*
import io.ot.monitor.{ExtColor, TestMonitor}
import com.sun.net.httpserver.HttpServer
import javafx.application.Platform
import javafx.scene.control.{Menu, TabPane}
import org.junit.Assert.*
import org.junit.Test

import java.util.concurrent.atomic.{AtomicInteger, AtomicReference}
import java.util.concurrent.{CompletableFuture, CountDownLatch, TimeUnit}
import scala.concurrent.duration.*

class MonitorScript extends Script {
  def load: Load = Load(
    "home" -> Load(Http("${baseUrl}/"))
  )
}

object MonitorScript extends ScriptObj {
  def apply(): Script = new MonitorScript
}

/** Its init step gets an error status, so its user fails to start. */
class FailingScript extends Script {
  override def init: Load = Load("login" -> Load(Http("${baseUrl}/fail")))
  def load: Load = Load("home" -> Load(Http("${baseUrl}/")))
}

object FailingScript extends ScriptObj {
  def apply(): Script = new FailingScript
}

/** Two users at 4 requests a second for far longer than the test lets it run (it is stopped), and one that fails to start. */
@ShowScenario
class MonitorScenario extends HandProfile {
  override def loadProfile: Map[ScriptObj, (Double, Int)] = Map(MonitorScript -> (4.0, 2), FailingScript -> (1.0, 1))
  def requestsNum: Int = 1000
  def openThrottle: FiniteDuration = 0.seconds
  def runImmediately: Boolean = true
  def statPeriod: FiniteDuration = 1.second
}

/** The live monitor under the display CI provides: opened during a real run, read back, stopped. */
class MonitorTest {
  import MonitorTest.*

  private def points(series: Option[javafx.scene.chart.XYChart.Series[Number, Number]]): Int =
    series.map(s => fx(s.getData.size)).getOrElse(0)

  @Test def monitorShowsTheRunningTestAndItsStopButtonStopsIt(): Unit = {
    val hits = new AtomicInteger()
    val server = TestKit.httpServer { ex =>
      hits.incrementAndGet(); TestKit.respond(ex, if (ex.getRequestURI.getPath == "/fail") 500 else 200, "ok") }
    val finished = new CountDownLatch(1)
    val (runner, system) = startWithMonitor("io.ot.monitortest.MonitorScenario", server, finished)
    try {
      await("the window did not open", 60)(TestMonitor.primaryStage != null && TestMonitor.primaryStage.isShowing)
      val all = Client.allTransactionsName
      // Every later point is added on the JavaFX thread, as the chart needs.
      val added, offFxThread = new AtomicInteger()
      await("the graphs got no first point", 60)(points(TestMonitor.rpsSeries.get(all)) >= 1)
      fx(for (data <- List(TestMonitor.rpsSeries(all).getData, TestMonitor.dataWorkingTesters))
        data.addListener((_: javafx.collections.ListChangeListener.Change[?]) =>
          { added.incrementAndGet(); if (!Platform.isFxApplicationThread) offFxThread.incrementAndGet() }))
      await("no later points", 60)(added.get >= 2)
      await("the graphs got no points", 60)(points(TestMonitor.rpsSeries.get(all)) >= 2 &&
        points(TestMonitor.rpsSeries.get("home")) >= 2 && points(TestMonitor.minSeries.get(all)) >= 2 &&
        points(TestMonitor.minSeries.get("home")) >= 2)

      assertEquals(0, offFxThread.get)
      fx {
        assertEquals("MonitorScenario", TestMonitor.viewNameTest.getText)
        assertEquals("2", TestMonitor.viewStartedTesters.getText)
        assertFalse(TestMonitor.viewStartTest.getText.isEmpty)
        assertEquals("", TestMonitor.viewFinishTest.getText)
        assertEquals("1", TestMonitor.viewErrorTesters.getText)
        // The Additional tab still lists the cause some stat periods later.
        assertEquals(List(1), Seq.tabulate(TestMonitor.errorTestersRecs.size)(TestMonitor.errorTestersRecs.get(_).count).toList)
        assertTrue(TestMonitor.dataWorkingTesters.stream.anyMatch(_.getYValue.intValue == 2))
        assertTrue(TestMonitor.chart.lseries.exists(_.transactionName == "home"))
        assertTrue(TestMonitor.chart.lseries.exists(s => s.fieldName == TestMonitor.minName && s.master == "home"))
        val tabs = TestMonitor.primaryStage.getScene.lookup(".tab-pane").asInstanceOf[TabPane].getTabs
        assertEquals(List("Table", "Graphs", "Additional", "Cluster"), Seq.tabulate(tabs.size)(tabs.get(_).getText).toList)
        // The File ▸ Run menu lists this @ShowScenario class of the default package under its name.
        assertTrue(menuItems(TestMonitor.menuRun).contains("MonitorScenario"))
        assertFalse(TestMonitor.buttonStop.isDisabled)
        TestMonitor.buttonStop.fire()
      }
      assertTrue("the test did not stop", finished.await(60, TimeUnit.SECONDS))
      runner.join(10000)
      assertFalse("the window did not close", runner.isAlive)
      assertTrue("the test was not stopped early", hits.get < 100)
    } finally end(system, server)
  }

  @Test def coloursFluctuateBothWays(): Unit = {
    val negative = (1 to 10000).count(_ => ExtColor.randFluct < 0)
    assertTrue(s"$negative of 10000 fluctuations negative", negative > 4000 && negative < 6000)
  }

  private def menuItems(menu: Menu): List[String] =
    Seq.tabulate(menu.getItems.size)(menu.getItems.get(_)).toList.flatMap {
      case m: Menu => menuItems(m)
      case i => List(i.getText)
    }
}

/** A companion that is also an instance: org.reflections finds this MonitorScenario$ beside the class. */
object MonitorScenario extends MonitorScenario

/** Runs f on the JavaFX thread; waits for a condition. */
object MonitorTest {
  def fx[T](f: => T): T = {
    val result = new CompletableFuture[T]()
    Platform.runLater(() => try result.complete(f) catch { case e: Throwable => result.completeExceptionally(e) })
    result.get(30, TimeUnit.SECONDS)
  }

  def await(what: String, seconds: Int)(cond: => Boolean): Unit = {
    val deadline = System.currentTimeMillis() + seconds * 1000L
    while (!cond && System.currentTimeMillis() < deadline) Thread.sleep(200)
    assertTrue(what, cond)
  }

  /**
   * Starts className (empty: as `ot client`) with the monitor on, beside the test: startupTest
   * returns only when the window has closed, which Stop does before the test has ended.
   */
  def startWithMonitor(className: String, server: HttpServer, finished: CountDownLatch): (Thread, AtomicReference[AnyRef]) = {
    val system = new AtomicReference[AnyRef]()
    Client.showTestMonitor = true
    Library.defaultPackage = "io.ot.monitortest"
    val runner = new Thread(() => system.set(App.startupTest(className,
      TestKit.config(s"""app.vars.baseUrl = "http://127.0.0.1:${server.getAddress.getPort}""""), 25251, "",
      onTestFinished = () => finished.countDown())))
    runner.setDaemon(true)
    runner.start()
    (runner, system)
  }

  /** Ends the actor system (once the test has finished or failed) and the server. */
  def end(system: AtomicReference[AnyRef], server: HttpServer): Unit = {
    system.get match {
      case s: org.apache.pekko.actor.typed.ActorSystem[?] => s.terminate()
      case _ =>
    }
    server.stop(0)
  }
}
