/*
 * Groups stateless XML helpers built on XMLUnit, JAXP and scala-xml: schema validation, XPath
 * lookup, pretty printing, structural comparison, header extraction and DOM parsing and writing.
 * In compareXML, the three evaluator classes at the end turn selected DIFFERENT outcomes into
 * EQUAL. A node filter from applyNodeFilter, which uses checkXPath and checkXPart, drops nodes
 * before they are compared. The reported differences are then filtered once more. buildXmlDOM,
 * getNodeByXPath and buildStringFromDOM form a parse, query and write path over a DOM that is not
 * namespace aware.
 */
package io.utils

import io.ot.api.exception.ActionException
import io.utils.StrUtils.UberStr

import java.io.{ByteArrayInputStream, File, StringWriter}
import javax.xml.transform.{OutputKeys, TransformerFactory}
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.{StreamResult, StreamSource}
import org.slf4j.LoggerFactory
import org.xmlunit.builder.{DiffBuilder, Input}
import org.xmlunit.diff.{Comparison, ComparisonResult, ComparisonType, DefaultNodeMatcher, Diff, DifferenceEvaluator, DifferenceEvaluators, ElementSelectors}
import java.nio.charset.Charset
import org.xmlunit.transform.Transformation
import org.xmlunit.xpath.JAXPXPathEngine

import org.w3c.dom.Document
import org.w3c.dom.Node
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.{XPath, XPathConstants, XPathFactory}
import org.xmlunit.util.Predicate
import org.xmlunit.validation.{Languages, ValidationProblem, Validator}

import scala.collection.JavaConverters.iterableAsScalaIterableConverter

object XMLUtils {

  lazy val log = LoggerFactory.getLogger(this.getClass)

  def validateXMLbyScheme(fileScheme: File, xmlMessage: String): List[String] = {

    val validator: Validator = Validator.forLanguage(Languages.W3C_XML_SCHEMA_NS_URI)
    validator.setSchemaSource(new StreamSource(fileScheme))
    val xml = Input.fromString(xmlMessage).build()
    val result = validator.validateInstance(xml)

    // Only ERROR problems are kept and warnings are dropped, so an empty list means the message
    // passed the schema.
    result.getProblems.asScala
      .filter(problem => problem.getType == ValidationProblem.ProblemType.ERROR)
      .map(problem => String.valueOf(problem))
      .toList
  }

  def evaluateXPath(xmlMessage: String, xpath: String): String = {
    val engine = new JAXPXPathEngine
    val source = Input.fromString(xmlMessage).build
    engine.evaluate(xpath.trim, source)
  }

  def prettyPrint(xmlMessage: String): String = {

    val buffer = new StringWriter()
    Resources.using(buffer) {
      // CR, LF and tabs are removed before parsing so old layout whitespace does not mix with the
      // new indentation; tabs inside text content are removed as well. The indent-amount key is a
      // processor-specific property that sets two spaces per level.
      val transformation = new Transformation(Input.fromString(xmlMessage.replaceAll("[\\r\\n\\t]", "").trim).build)
      transformation.addOutputProperty(OutputKeys.INDENT, "yes")
      transformation.addOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2")
      transformation.transformTo(new StreamResult(buffer))
      buffer.toString()
    }
  }

  /**
   * Parse or comparison errors become a Failure. The control argument is the expected document and
   * source is the one under test.
   */
  def compareXML(source: String, control: String, ignoreXpathList: List[String], ignoreNamespace: Boolean): scala.util.Try[List[String]] = scala.util.Try {
    var diffBuilder: DiffBuilder = DiffBuilder.compare(Input.fromString(control))
      .withTest(Input.fromString(source))
      .withDifferenceEvaluator(
        DifferenceEvaluators.chain(new SchemaLocationEvaluator, new NamespacePrefixEvaluator, new RegularExpressionEvaluator)
      )
      .withNodeMatcher(new DefaultNodeMatcher(ElementSelectors.byName))
      .ignoreComments()
      .ignoreWhitespace()
      .checkForSimilar()
    // Empty-attribute filtering is always switched on here.
    diffBuilder = applyNodeFilter(diffBuilder, ignoreEmptyAttributes = true, ignoreXpathList)
    val diff: Diff = diffBuilder.build
    val result = collection.mutable.ListBuffer[String]()
    for (difference <- diff.getDifferences.asScala) {
      // A difference is dropped only when its control XPath equals an entry in the list exactly,
      // unless it is a namespace prefix difference and ignoreNamespace is false. For example, a
      // listed path whose difference text mentions "namespace prefix" is still reported when
      // ignoreNamespace is false.
      if (!(ignoreXpathList.contains(difference.getComparison.getControlDetails.getXPath) && (!difference.toString.contains("namespace prefix") || ignoreNamespace))) {
        result.append(difference.toString)
      }
    }
    result.toList
  }

  /**
   * The predicate returns false, which leaves a node out of the comparison, when the node matches
   * any ignore path. With ignoreEmptyAttributes set, it also leaves out a node if isNotExist holds
   * for any of its attribute values.
   */
  def applyNodeFilter(diffbuilder: DiffBuilder, ignoreEmptyAttributes: Boolean, ignoreXpathList: List[String]): DiffBuilder = {

    diffbuilder.withNodeFilter(new Predicate[org.w3c.dom.Node] {
      override def test(xmlNode: org.w3c.dom.Node): Boolean = {

        for (node <- ignoreXpathList) {
          if (checkXPath(xmlNode, node)) return false
        }
        if (!ignoreEmptyAttributes) return true
        if (!xmlNode.hasAttributes) return true

        for (i <- 0 until xmlNode.getAttributes.getLength) {
          if (xmlNode.getAttributes.item(i).getNodeValue.isNotExist()) return false
        }
        true
      }
    })
  }

  // Matches the node against the path from its last segment upwards through its parents
  private def checkXPath(node: org.w3c.dom.Node, xPath: String): Boolean = {
    // The path is matched from its last segment upwards. For "/root/child", the last segment is
    // "child" and the parent path is "/root". If the node is child, the check recurses to its
    // parent with "/root", where the delimiter is 0 and only "root" is checked. The path does not
    // need to reach the document element, so "/b/c" matches any c under any b. If the node has no
    // parent left, only the current segment decides the result.
    val delimiter = xPath.lastIndexOf('/')
    val xpathPart = xPath.substring(delimiter + 1)
    val parentPath = xPath.substring(0, delimiter)
    val parent = node.getParentNode
    if (parent != null && delimiter != 0 && checkXPart(node, xpathPart))
      checkXPath(parent, parentPath)
    else if (parent == null || delimiter == 0) {
      checkXPart(node, xpathPart)
    } else false
  }

  private def checkXPart(node: Node, xpathPart: String): Boolean =
    // A plain segment or a "*:" wildcard segment is compared with the local name. A prefixed
    // segment such as "ns:x" must equal the full qualified node name.
    if (!xpathPart.contains(":") || xpathPart.contains("*:"))
      node.getLocalName != null && node.getLocalName.equals(xpathPart.replace("*:", ""))
    else
      node.getNodeName != null && node.getNodeName.equals(xpathPart)

  import scala.xml.{Elem, NodeSeq, XML}

  def extractXPath(xml: Elem, xpath: String): String = {
    val xPathKeys: List[String] = parseXPathExpression(xpath)
    // The first segment must equal the root label, otherwise require throws
    // IllegalArgumentException. For "/a/b/c" the fold computes (a \ "b") \ "c". A missing step
    // yields an empty NodeSeq, which prints as "".
    require(xml.label == xPathKeys.headOption.orNull)
    xPathKeys.tail.foldLeft(xml: NodeSeq)(_ \ _).toString()
  }

  /**
   * Leading and doubled slashes give empty segments, which are dropped.
   */
  private def parseXPathExpression(xpath: String): List[String] = xpath.split("/").toList.filterNot(_.isEmpty)

  def parseHeader(msg: String, headerTag: String): Map[String, String] = {
    if (msg.contains(s"<$headerTag>")){
      val start = msg.indexOf(s"<$headerTag>")
      // The end index moves past the closing tag, whose length is the tag name plus three
      // characters for "</" and ">".
      val end = msg.indexOf(s"</$headerTag>") + headerTag.length + 3
      val header = msg.substring(start, end)
      // The \\ operator selects descendant-or-self elements. xmlToMap then keeps only those that
      // have at most one child.
      val headers = XML.loadString(header)\\"_"
      xmlToMap(headers)
    } else Map.empty
  }

  def xmlToMap(nodes:NodeSeq): Map[String, String] = {
    var result = Map.empty[String, String]
    for (n <- nodes) {
      if (n.child.length<=1) {
        // Each entry is keyed by the element label, so a later element with the same label
        // overwrites an earlier one.
        result += (n.label -> n.text)
      }
    }
    result
  }

  def removeTag(msg: String, tag:String): String = {
    // The tag is put into the regex unescaped. "." does not match line breaks and the match is
    // greedy, so on one line the text from the first opening tag to the last closing tag is
    // removed.
    msg.replaceAll(s"<$tag>.*</$tag>", "")
  }

  private[utils] def buildXPath(): XPath = {
    val factory = XPathFactory.newInstance()
    factory.newXPath()
  }

  private[utils] def buildXmlDOM(xml: String, charset: Charset): Document = {

    try {
      val docbf = DocumentBuilderFactory.newInstance()
      // Prefixed names stay as plain node names because namespace awareness is off.
      docbf.setNamespaceAware(false)
      // external entities are not resolved
      docbf.setFeature("http://xml.org/sax/features/external-general-entities", false)
      docbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      docbf.setXIncludeAware(false)
      docbf.setExpandEntityReferences(false)
      val xmlStream = new ByteArrayInputStream(xml.getBytes(charset))
      docbf.newDocumentBuilder.parse(xmlStream)
    } catch {
      // Any failure, including malformed input, is rethrown as ActionException, and the message
      // contains the whole XML text.
      case e: Throwable =>
        throw ActionException(s"error in the $xml", e)
    }

  }

  /**
   * Errors in the XPath expression are returned as a Failure instead of being thrown.
   */
  def getNodeByXPath(xpath: String, doc: Document): scala.util.Try[Node] = scala.util.Try {
    buildXPath().evaluate(xpath, doc, XPathConstants.NODE).asInstanceOf[Node]
  }

  def buildStringFromDOM[T <: Node](doc: T): String = {
    // An attribute node is returned as its bare value. Other nodes are written by the transformer
    // without an XML declaration.
    if (Node.ATTRIBUTE_NODE == doc.getNodeType) return doc.getNodeValue
    val transformerFactory = TransformerFactory.newInstance()
    val transformer = transformerFactory.newTransformer
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes")
    val source = new DOMSource(doc)
    val writer = new StringWriter
    Resources.using(writer) {
      val result = new StreamResult(writer)
      transformer.transform(source, result)
      writer.toString
    }
  }

  class NamespacePrefixEvaluator extends DifferenceEvaluator {

    override def evaluate(comparison: Comparison, outcome: ComparisonResult): ComparisonResult = {
      // The chain feeds each evaluator the outcome of the previous one, so an EQUAL result is
      // passed on unchanged.
      if (outcome == ComparisonResult.EQUAL) return outcome
      if (outcome == ComparisonResult.DIFFERENT && comparison.getType == ComparisonType.NAMESPACE_PREFIX) {
        // A difference only in prefix counts as equal when both nodes belong to the same namespace
        // URI.
        if (comparison.getControlDetails.getTarget.getNamespaceURI
          == comparison.getTestDetails.getTarget.getNamespaceURI) ComparisonResult.EQUAL
        else outcome
      }
      else outcome
    }

  }

  class RegularExpressionEvaluator extends DifferenceEvaluator {

    override def evaluate(comparison: Comparison, outcome: ComparisonResult): ComparisonResult = {
      if (outcome == ComparisonResult.EQUAL) return outcome

      if (outcome == ComparisonResult.DIFFERENT && comparison.getType == ComparisonType.TEXT_VALUE) {
        val controlString = comparison.getControlDetails.getValue.toString
        // Control text written as "regexp(pattern)" is treated as a pattern. The Scala regex
        // extractor needs a full match, so "regexp(\d+)" accepts "123" but not "12a".
        if (controlString.startsWith("regexp(")) {
          val regexp = controlString.stripPrefix("regexp(").stripSuffix(")").r
          comparison.getTestDetails.getValue.toString match {
            case regexp(_*) => ComparisonResult.EQUAL
            case _ => outcome
          }
        }
        else outcome
      }
      else outcome
    }

  }

  class SchemaLocationEvaluator extends DifferenceEvaluator {

    override def evaluate(comparison: Comparison, outcome: ComparisonResult): ComparisonResult = {
      if (outcome == ComparisonResult.EQUAL) return outcome
      if (outcome == ComparisonResult.DIFFERENT && (comparison.getType == ComparisonType.SCHEMA_LOCATION || comparison.getType == ComparisonType.NO_NAMESPACE_SCHEMA_LOCATION)){
        // A schema location difference counts as equal only when the attribute sits on the
        // document element, which is the case where the control parent XPath is "/".
        if ("/" == comparison.getControlDetails.getParentXPath) ComparisonResult.EQUAL
        else outcome
      }
      else outcome
    }

  }

}
