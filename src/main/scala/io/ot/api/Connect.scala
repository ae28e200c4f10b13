/*
 * A single MethodType instance, equal only to itself, holding no data.
 */
package io.ot.api

case object Connect extends MethodType
