package io.ot.stats

/**
 * Outcome of a request or group in the stats log; name is the text written there (OK or KO).
 */
abstract class Status(val name: String)
