/*
 * Drives a DataWorker actor system directly through the ask pattern, checking how csv and sql
 * sources behave across Open, Next, Rand, Close and CloseAll. Each test builds its own actor
 * system with withWorker, which terminates it even when an assertion fails. The sql test shares
 * one in-memory H2 database with the companion object's admin connection. It compares session
 * counts before and after, to check that Close, a failed Open and CloseAll each give back the
 * worker's connections.
 */
package io.ot.clustertest

import io.ot.{DataWorker, Library}
import io.ot.DataWorker.*
import io.ot.config.SQLConfig
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.util.Timeout
import org.junit.Assert.*
import org.junit.Test

import java.nio.file.{Files, Paths}
import java.sql.DriverManager
import scala.concurrent.Await
import scala.concurrent.duration.*

/** A data worker's csv and sql sources as a data node serves them: Open, Next, Rand, Close, CloseAll. */
class DataWorkerTest {
  import DataWorkerTest.*
  /**
   * Counts open H2 sessions through the admin connection, which is itself one of them, so counts
   * are only compared with another count taken the same way.
   */
  def sessions: Int = { val rs = admin.createStatement().executeQuery("select count(*) from information_schema.sessions"); rs.next(); rs.getInt(1) }

  def withWorker(body: ActorSystem[Command] => Unit): Unit = {
    val system = ActorSystem(DataWorker("fam"), "dataworker")
    try body(system) finally system.terminate()
  }

  /**
   * Blocks up to five seconds for the worker's reply; the given Timeout and Scheduler are what the
   * typed ask needs, and Await throws if the reply comes later.
   */
  def ask(w: ActorSystem[Command], cmd: ActorRef[Reply] => Command): Reply = {
    given Timeout = 5.seconds
    given org.apache.pekko.actor.typed.Scheduler = w.scheduler
    Await.result(w.ask(cmd), 5.seconds)
  }

  /**
   * Unwraps a DataSet reply; any other reply fails the test, and the null after fail only gives
   * that branch a type.
   */
  def row(r: Reply): Map[String, Any] = r match {
    case DataSet(d) => d
    case other => fail(s"no row: $other"); null
  }

  @Test def csvWithOptionsWrapsAndRandsWithThemAndNextAndCloseWorkAfterRand(): Unit = withWorker { w =>
    Files.writeString(Paths.get("target/dataworker-semi.csv"), "a;b\n1;2\n3;4\n")
    val src = "target/dataworker-semi"
    val (r1, r2) = (Map("a" -> "1", "b" -> "2"), Map("a" -> "3", "b" -> "4"))
    assertEquals(Opened("csv", src), ask(w, Open("csv", src, Map("delimiter" -> ";"), 1, _)))
    // With two rows Next wraps around, so the third call gives the first row again.
    assertEquals(List(r1, r2, r1), List.fill(3)(row(ask(w, Next("csv", src, _)))))
    assertTrue(Set(r1, r2).contains(row(ask(w, Rand("csv", src, _)))))
    // Rand leaves the Next cursor where it was: after r1, r2, r1 the cursor points at the second
    // row, so the next two calls give r2 and then r1.
    assertEquals(List(r2, r1), List.fill(2)(row(ask(w, Next("csv", src, _)))))
    // Close goes with no reply-to, so the Next that follows is what shows the source is gone.
    w ! Close("csv", src, null)
    val gone = ask(w, Next("csv", src, _))
    assertTrue(gone.toString, gone.toString.contains("There is't the data source"))
  }

  @Test def sqlNextAndCloseWorkAfterRandAndAFailedOpenOrCloseAllReleasesTheConnection(): Unit = {
    admin.createStatement().execute("create table t(a int); insert into t values (1), (2)")
    Library.sqlProperties = Map("db" -> SQLConfig(db, "", "", ""))
    val before = sessions
    withWorker { w =>
      val src = "db: select a from t order by a"
      assertEquals(Opened("sql", src), ask(w, Open("sql", src, null, 1, _)))
      // H2 upper-cases the unquoted column name, hence the key A.
      assertEquals(Map("A" -> 1), row(ask(w, Next("sql", src, _))))
      assertTrue(Set(Map("A" -> 1), Map("A" -> 2)).contains(row(ask(w, Rand("sql", src, _)))))
      assertEquals(List(Map("A" -> 2), Map("A" -> 1)), List.fill(2)(row(ask(w, Next("sql", src, _)))))
      w ! Close("sql", src, null)
      val gone = ask(w, Next("sql", src, _))
      assertTrue(gone.toString, gone.toString.contains("There is't the data source"))
      assertEquals(before, sessions)
      // An Open whose query fails replies with Error, and the unchanged session count shows its
      // connection was released.
      assertTrue(ask(w, Open("sql", "db: select nothing from missing", null, 1, _)).isInstanceOf[Error])
      assertEquals(before, sessions)
      // Reopens the source so that CloseAll has an open connection to release.
      ask(w, Open("sql", src, null, 2, _))
      assertEquals(Closed(null, null), ask(w, CloseAll(_)))
      assertEquals(before, sessions)
    }
  }
}

/** One connection that watches the sessions, held for the whole run so that no collected one drops out of the count. */
object DataWorkerTest {
  /**
   * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while no connection is open, so the
   * worker's connections and admin see the same table.
   */
  val db = "jdbc:h2:mem:dataworker;DB_CLOSE_DELAY=-1"
  val admin = DriverManager.getConnection(db)
}
