/*
 * A parameterless case object, so every reference is the same value.
 */
package io.ot.builder

case object WsClose
