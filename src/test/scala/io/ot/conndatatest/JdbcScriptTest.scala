/*
 * Runs a script written as a user would against an in-memory H2 database configured as component
 * db. The step callbacks put what they see into the shared seen map. The test then checks those
 * values and counts exactly one OK request record for each named step.
 */
package io.ot.conndatatest

import io.ot.*
import io.ot.builder.*
import io.ot.commons.session.TestContext
import org.junit.Assert.*
import org.junit.Test

import java.io.File
import java.nio.file.Files
import scala.collection.mutable

/** A script as a user writes it: updates and a select against `app.sqlDatabase` component "db". */
class JdbcScript extends Script {
  def load: Load = Load(
    "create" -> Load(SqlUpdate("db", "create table if not exists person(id int primary key, name varchar(20))")),
    "insert" -> Load(SqlUpdate("db", "insert into person values (1, 'Ann'), (2, 'Bob')"),
      (tc: TestContext) => JdbcScriptTest.seen += "inserted" -> tc.any("db")),
    "select" -> Load(SqlSelect("db", "select name from person where id = 2"),
      (tc: TestContext) => JdbcScriptTest.seen ++= Seq("NAME" -> tc.any("NAME"), "rows" -> tc.any("db").toString)),
    "strict" -> Load(SqlSelect("db", Map("query" -> "select id, name from person order by id",
      "validation" -> JdbcScriptTest.validation, "validationStrategy" -> "strict")))
  )
}

object JdbcScriptTest {
  /**
   * Shared between the script's callbacks and the test; it is never cleared, so values from an
   * earlier run in the same JVM stay until overwritten.
   */
  val seen = mutable.Map[String, Any]()

  /** The rows the strict step must select, numbers as numbers. */
  lazy val validation: String = {
    // Written to a temp file because the step's validation option takes a path; deleteOnExit
    // removes it when the JVM ends.
    val f = File.createTempFile("validate", ".conf"); f.deleteOnExit()
    Files.writeString(f.toPath, """validate = [{ID = 1, NAME = "Ann"}, {ID = 2, NAME = "Bob"}]""")
    f.getPath
  }
}

class JdbcScriptTest {

  @Test def sqlUpdatesCountRowsAndSelectedRowsReachTheScript(): Unit = {
    val records = TestKit.runTest("io.ot.conndatatest.JdbcScript",
      """app.sqlDatabase = [{componentName = "db", dbUrl = "jdbc:h2:mem:conndata;DB_CLOSE_DELAY=-1"}]""")
    assertFalse("requests failed", Client.existsError)
    // The insert adds two rows, so the update count stored under db is 2.
    assertEquals(2, JdbcScriptTest.seen("inserted"))
    assertEquals("Bob", JdbcScriptTest.seen("NAME"))
    assertTrue(JdbcScriptTest.seen("rows").toString, JdbcScriptTest.seen("rows").toString.contains("Bob"))
    for (step <- Seq("create", "insert", "select", "strict"))
      assertEquals(step, 1, records.count(l => l.startsWith(s"REQUEST\t$step\t") && l.contains("\tOK\t")))
  }
}
