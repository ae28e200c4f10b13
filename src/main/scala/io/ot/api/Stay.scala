/*
 * Stay is a singleton request value with no fields.
 */
package io.ot.api

case object Stay extends OTRequest
