package io.utils

import io.ot.Dict
import io.utils.StrUtils.UberStr
import org.junit.Assert.*
import org.junit.Test

class UtilsTest {

  /** A folder that is not there lists no files instead of throwing. */
  @Test def missingFolderListsNothing(): Unit = {
    assertEquals(Nil, FileUtils.folderLocalFiles("target/no-such-folder"))
    assertEquals(Nil, FileUtils.getTreeFilesInFolder("target/no-such-folder"))
  }

  /** Empty objects and lists, at top level or nested, keep their opening brace or bracket. */
  @Test def jsonWritesEmptyContainers(): Unit = {
    assertEquals("{}", MapExt.toJsonStr(Dict[String, Any]()))
    assertEquals("""{"a":{},"b":[],"c":{},"d":"x"}""", MapExt.toJsonStr(Dict("a" -> Dict(), "b" -> Nil, "c" -> Map(), "d" -> "x")))
  }

  /** Pipes survive pretty-printing; nested immutable Maps and attribute values give well-formed XML. */
  @Test def xmlKeepsItsText(): Unit = {
    val pretty = XMLUtils.prettyPrint("<a b=\"x|y\">1|2</a>")
    assertTrue(pretty, pretty.contains("b=\"x|y\"") && pretty.contains(">1|2<"))
    val head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
    assertEquals(head + "<r><c>v</c></r>", MapExt.toXML(Dict("r" -> Map("c" -> "v"))))
    assertEquals(head + "<r b=\"x&amp;&lt;&quot;\">t</r>", MapExt.toXML(Dict("r" -> Dict("_attr" -> Dict("b" -> "x&<\""), "_value" -> "t"))))
  }

  /** Each quoted pair on one line keeps its own value. */
  @Test def keyValueStringKeepsEachPair(): Unit =
    assertEquals(Map("a" -> "\"1\"", "b" -> "\"2\""), "a=\"1\" b=\"2\"".parseKeyValueString)
}
