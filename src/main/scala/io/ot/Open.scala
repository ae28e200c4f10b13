/*
 * Message that opens a tester, giving its index and the probe flag.
 */
package io.ot

case class Open(indexNewTesterForOpen: Int, probe: Boolean)
