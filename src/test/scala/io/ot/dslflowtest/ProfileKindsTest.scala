package io.ot.dslflowtest

import io.ot.TestKit
import io.ot.clustertest.Members
import org.junit.Assert.*
import org.junit.Test

import java.util.concurrent.TimeUnit
import scala.jdk.CollectionConverters.*

/** Each kind of profile as `ot run -n -s <class>` runs it: its users, their steps and their rates. */
class ProfileKindsTest {

  @Test def eachProfileRunsItsUsersAtItsRates(): Unit = {
    val r = new Recorder
    val conf = TestKit.config(r.baseUrl)
    /** Exit code, the (millis, path) of each request and the (start, end) of each user, from the run's simulation.log. */
    def run(name: String): (Int, List[(Long, String)], List[(Long, Long)]) = {
      val (started, before) = (System.currentTimeMillis(), r.hits.size)
      val p = Members.ot("run", "-n", "-s", s"io.ot.dslflowtest.$name", "-c", conf.getPath)
      assertTrue(s"$name did not exit", p.waitFor(120, TimeUnit.SECONDS))
      val records = TestKit.simulationRecords(started).toList.map(_.split("\t").toList)
      val users = records.collect { case "USER" :: _ :: "END" :: start :: end :: _ => (start.toLong, end.toLong) }.sortBy(_._1)
      (p.exitValue, r.hits.asScala.toList.drop(before).map(h => (h._1, h._3)), users)
    }
    def span(hits: List[(Long, String)]) = hits.map(_._1).max - hits.map(_._1).min
    def count(hits: List[(Long, String)], path: String) = hits.count(_._2 == path)
    try {
      val (hand, handHits, handUsers) = run("HandRates")
      assertEquals((0, 6, 3, 3), (hand, count(handHits, "/p/ping"), count(handHits, "/p/pong"), handUsers.size))
      assertTrue("pong's user at 2 rps", span(handHits.filter(_._2 == "/p/pong")) >= 500)

      val (scripts, scriptsHits, scriptsUsers) = run("HandScripts")
      assertEquals((0, 4, 4, 4), (scripts, count(scriptsHits, "/p/ping"), count(scriptsHits, "/p/pong"), scriptsUsers.size))

      val (debug, debugHits, debugUsers) = run("Debug")
      assertEquals((0, 6, 2), (debug, count(debugHits, "/p/ping"), debugUsers.size))
      assertTrue("2 users at 5 rps", span(debugHits) >= 400)

      val (functional, functionalHits, _) = run("Functional")
      assertEquals("a functional run stops at its first error", (1, List("/p/fail")), (functional, functionalHits.map(_._2)))

      // Stress: 1 user, 1 more after a step, then the first is closed for the last step.
      val (stress, _, stressUsers) = run("StressOf")
      assertEquals((0, 2), (stress, stressUsers.size))
      val List((s1, e1), (s2, e2)) = stressUsers
      assertTrue(stressUsers.toString, s2 - s1 >= 1800 && e1 - s2 >= 1800 && e2 - e1 >= 1500)

      // Max: 1 user, 1 more after a step, both to the end.
      val (max, _, maxUsers) = run("MaxOf")
      assertEquals((0, 2), (max, maxUsers.size))
      val List((m1, f1), (m2, f2)) = maxUsers
      assertTrue(maxUsers.toString, m2 - m1 >= 1800 && math.abs(f2 - f1) < 1000)

      // Rel: the scenario's 1 user times 2, for 3 s.
      val (rel, relHits, relUsers) = run("RelOf")
      assertEquals((0, 2), (rel, relUsers.size))
      assertTrue(relUsers.toString, relUsers.forall { case (s, e) => s - relUsers.head._1 < 500 && e - s >= 2900 })
      assertTrue("2 users at 5 rps for 3 s", relHits.size >= 25)

      // A negative openThrottle opens each user at a random moment within the script's pacing (1 s).
      val (random, randomHits, _) = run("RandomOpen")
      assertEquals((0, 5), (random, count(randomHits, "/p/ping")))
      assertTrue(randomHits.toString, span(randomHits) >= 50)

      val (plain, plainHits, _) = run("Plain")
      assertEquals("a bare Scenario is refused", (1, Nil), (plain, plainHits))
    } finally r.server.stop(0)
  }
}
