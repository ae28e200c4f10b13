package io.ot.commons.xpath

import java.io.{InputStream, InputStreamReader}
import java.nio.charset.Charset

import javax.xml.transform.stream.StreamSource

import net.sf.saxon.s9api.{Processor, XPathExecutable, XdmNode, XdmValue}

import io.ot.commons.LruCache

/**
 * Evaluates XPath expressions with Saxon, keeping at most cacheMaxCapacity compiled expressions
 * (per expression and namespace bindings) for reuse.
 */
class XmlParsers(cacheMaxCapacity: Int) {

  private val cache = new LruCache[(String, Map[String, String]), XPathExecutable](cacheMaxCapacity)

  private def compile(xpath: String, namespaces: Map[String, String]): XPathExecutable = {
    val compiler = XmlParsers.processor.newXPathCompiler()
    namespaces.foreach { case (prefix, uri) => compiler.declareNamespace(prefix, uri) }
    compiler.compile(xpath)
  }

  /**
   * @param namespaces prefix to namespace URI bindings used by the expression.
   * @return every item the expression selects in xdmNode.
   */
  def evaluateXPath(xpath: String, namespaces: Map[String, String], xdmNode: XdmNode): XdmValue = {
    val selector = cache.getOrElseUpdate((xpath, namespaces), compile(xpath, namespaces)).load()
    selector.setContextItem(xdmNode)
    selector.evaluate()
  }
}

object XmlParsers {

  private val processor = new Processor(false)

  /**
   * Parses an XML document, decoding the stream with charset. Throws if the document is not
   * well-formed.
   */
  def parse(is: InputStream, charset: Charset): XdmNode =
    processor.newDocumentBuilder().build(new StreamSource(new InputStreamReader(is, charset)))
}
