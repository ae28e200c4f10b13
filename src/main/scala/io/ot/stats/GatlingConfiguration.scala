package io.ot.stats

import java.nio.file.Path

/**
 * Settings of a run's statistics, as built by SetUpStats.
 */
case class GatlingConfiguration(core: CoreConfiguration, charting: ChartingConfiguration)

/**
 * encoding is the charset of the stats log. extract is not used; SetUpStats passes null.
 */
case class CoreConfiguration(
    version: String,
    outputDirectoryBaseName: Option[String],
    runDescription: Option[String],
    encoding: String,
    simulationClass: Option[String],
    extract: AnyRef,
    directory: DirectoryConfiguration,
    elFileBodiesCacheMaxCapacity: Long,
    rawFileBodiesCacheMaxCapacity: Long,
    rawFileBodiesInMemoryMaxSize: Long,
    pebbleFileBodiesCacheMaxCapacity: Long,
    feederAdaptiveLoadModeThreshold: Long,
    shutdownTimeout: Long
)

case class DirectoryConfiguration(
    simulations: Path,
    resources: Path,
    binaries: Option[Path],
    reportsOnly: Option[String],
    results: Path
)

case class ChartingConfiguration(
    noReports: Boolean,
    maxPlotsPerSeries: Int,
    useGroupDurationMetric: Boolean,
    indicators: IndicatorsConfiguration
)

/**
 * Response time bounds in millis and the four percentiles the report shows.
 */
case class IndicatorsConfiguration(
    lowerBound: Int,
    higherBound: Int,
    percentile1: Double,
    percentile2: Double,
    percentile3: Double,
    percentile4: Double
)
