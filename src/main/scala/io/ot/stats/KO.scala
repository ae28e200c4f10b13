/*
 * Singleton Status value labelled "KO", the counterpart of OK.
 */
package io.ot.stats

case object KO extends Status("KO")
