package io.ot.stats

import io.ot.{Client, Library}
import io.ot.stats.writer.{RunMessage, ShortScenarioDescription, UserEndMessage}
import io.utils.DefaultClock
import org.apache.pekko.actor.typed.scaladsl.ActorContext

import java.io.BufferedWriter
import java.nio.charset.Charset
import java.nio.file.{Files, Path}
import scala.collection.mutable

object DataWritersStatsEngine {

  val logFileName = "simulation.log"

  /**
   * Creates the run's directory under the results directory and starts its stats log there with
   * the RUN record.
   */
  def apply(scenarios: List[ShortScenarioDescription], runMessage: RunMessage, ctx: ActorContext[Client.Event],
            clock: DefaultClock, configuration: GatlingConfiguration): StatsEngine = {
    val file = Library.statsLogDirectory(runMessage.runId, create = true).resolve(logFileName)
    val writer = Files.newBufferedWriter(file, Charset.forName(configuration.core.encoding))
    new DataWritersStatsEngine(file, writer, runMessage, scenarios, ctx, clock)
  }
}

/**
 * Writes the stats log, one TAB-separated record per line. Each record is flushed at once, so a
 * report built while the run goes on sees every record logged so far. Records logged after stop()
 * are dropped.
 */
class DataWritersStatsEngine(file: Path, writer: BufferedWriter, runMessage: RunMessage,
                             scenarios: List[ShortScenarioDescription], ctx: ActorContext[Client.Event],
                             clock: DefaultClock) extends StatsEngine {

  private var stopped = false

  // Start times of the users of each scenario not yet ended, oldest first: an END record takes
  // the oldest one as its user's start.
  private val userStarts = mutable.Map[String, mutable.Queue[Long]]()

  record("RUN", runMessage.simulationClassName, runMessage.simulationId, runMessage.start.toString,
    text(runMessage.runDescription), runMessage.version)

  override def start(): Unit = {
    ctx.log.info(s"Stats log $file, scenarios ${scenarios.map(_.name).mkString(", ")}")
  }

  override def stop(): Unit = synchronized {
    if (!stopped) {
      stopped = true
      writer.close()
    }
  }

  override def logUserStart(scenario: String, timestamp: Long): Unit = synchronized {
    userStarts.getOrElseUpdate(scenario, mutable.Queue[Long]()) += timestamp
    record("USER", scenario, "START", timestamp.toString, timestamp.toString)
  }

  override def logUserEnd(userMessage: UserEndMessage): Unit = synchronized {
    val end = userMessage.timestamp
    val start = userStarts.get(userMessage.scenario) match {
      case Some(q) if q.nonEmpty => q.dequeue()
      case _ => end
    }
    record("USER", userMessage.scenario, "END", start.toString, end.toString)
  }

  override def logResponse(scenario: String, groups: List[String], requestName: String, startTimestamp: Long,
                           endTimestamp: Long, status: Status, responseCode: Option[String],
                           message: Option[String]): Unit = synchronized {
    record("REQUEST", groups.mkString(","), requestName, startTimestamp.toString, endTimestamp.toString,
      status.name, text(message.orNull))
  }

  override def logGroupEnd(scenario: String, groupBlock: GroupBlock, exitTimestamp: Long): Unit = synchronized {
    record("GROUP", groupBlock.groups.mkString(","), groupBlock.startTimestamp.toString, exitTimestamp.toString,
      groupBlock.cumulatedResponseTime.toString, groupBlock.status.name)
  }

  override def logCrash(scenario: String, groups: List[String], requestName: String, error: String): Unit = synchronized {
    val message = if (requestName.isEmpty) error else s"$requestName: $error"
    record("ERROR", text(message), clock.nowMillis.toString)
  }

  // A field must not hold a TAB or a line break, which would split the record.
  private def record(fields: String*): Unit = {
    if (!stopped) {
      writer.write(fields.map(f => if (f == null) "" else f.replaceAll("[\t\r\n]", " ")).mkString("\t"))
      writer.write("\n")
      writer.flush()
    }
  }

  // An empty text is written as a single space.
  private def text(s: String): String = if (s == null || s.isEmpty) " " else s
}
