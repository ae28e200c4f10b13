/*
 * Stateless singleton of MethodType, usable as a map key or match case.
 */
package io.ot.api

case object GetMessageCount extends MethodType
