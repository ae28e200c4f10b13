/*
 * Marker value of MethodType; it carries no fields or behavior.
 */
package io.ot.api

case object Disconnect extends MethodType
