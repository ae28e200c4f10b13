/*
 * OTWsClose is a singleton request value with no fields.
 */
package io.ot.api

case object OTWsClose extends OTRequest
