/*
 * Stateless MethodType case object; its toString yields its own name.
 */
package io.ot.api

case object CleanStub extends MethodType
