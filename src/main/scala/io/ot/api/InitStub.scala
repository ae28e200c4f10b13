/*
 * MethodType marker object; its one instance is created lazily on first use.
 */
package io.ot.api

case object InitStub extends MethodType
