/*
 * Builds a fixed Gatling-style configuration and, when given an actor context, starts a
 * data-writer stats engine for one scenario. The configuration from setUpGatlingConfiguration is
 * the input that setUpStatsEngine passes to the engine, and the engine is returned paired with its
 * run id.
 */
package io.ot.stats

import io.ot.Client.{clock, Event}
import io.ot.Library
import io.ot.stats.writer.{RunMessage, ShortScenarioDescription}
import org.apache.pekko.actor.typed.scaladsl.ActorContext

object SetUpStats:
  def setUpGatlingConfiguration():GatlingConfiguration =
    GatlingConfiguration(
      CoreConfiguration(
        "Quick Throttle",
        null,
        Some("runDescription"),
        "utf-8",
        Some("simulationClass"),
        null,
        DirectoryConfiguration(null, null, null, null, Library.results),
        0L,
        0L,
        0L,
        0L,
        0L,
        0L,
      ),
      ChartingConfiguration(
        false,
        1000,
        false,
        IndicatorsConfiguration(
          lowerBound = 800,
          higherBound = 1200,
          percentile1 = Library.percentile(0).toDouble,
          percentile2 = Library.percentile(1).toDouble,
          percentile3 = Library.percentile(2).toDouble,
          percentile4 = Library.percentile(3).toDouble,
        )
      )
    )
  
  def setUpStatsEngine(name:String, className:String, description:String, configuration: GatlingConfiguration, system: ActorContext[Event]):(StatsEngine, String) =
    var statsEngine: StatsEngine = null
    var runId = ""
    // With a null context no engine is built, and the caller gets a null engine and an empty run
    // id.
    if system != null then
      val start = clock.nowMillis
      if Library.debugStartTime then system.log.info(s"==start $start")
      val runMessage = RunMessage(name, className, start, name, "0.1.2")
      // Only one scenario is described, named after the run.
      val ssds = List(ShortScenarioDescription(name, None))
      statsEngine = DataWritersStatsEngine.apply(ssds, runMessage, system, clock, configuration)
      runId = runMessage.runId
    (statsEngine, runId)
