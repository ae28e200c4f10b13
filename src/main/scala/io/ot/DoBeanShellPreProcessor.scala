/*
 * Message that carries one ConnectorStat as its payload.
 */
package io.ot

case class DoBeanShellPreProcessor(cs: ConnectorStat)
