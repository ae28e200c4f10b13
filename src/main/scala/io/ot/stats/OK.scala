/*
 * Singleton Status value labelled "OK", the counterpart of KO.
 */
package io.ot.stats

case object OK extends Status("OK")
