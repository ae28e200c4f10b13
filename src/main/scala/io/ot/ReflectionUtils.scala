package io.ot

import org.reflections.Reflections

import java.lang.annotation.Annotation
import scala.collection.JavaConverters._

object ReflectionUtils {

  def getAnnotatedTypes(annotation: Class[_ <: Annotation]): List[Class[_]] = {
    getAnnotatedTypes(annotation, Library.defaultPackage)
  }

  def getAnnotatedTypes(annotation: Class[_ <: Annotation], pack: String): List[Class[_]] = {
    val reflections: Reflections = new Reflections(pack)
    val allClasses: List[Class[_]] =
      reflections.getTypesAnnotatedWith(annotation).asScala.toList

    // чистка от объектов
    // удалим объекты у которых есть классы в первоначальном списке
    val filterObjectClass = allClasses.filter { p => p.getName.contains("$") }.map { p => p.getName.replace("$", "") }

    // When both a.Foo and a.Foo$ are found, a.Foo is dropped and a.Foo$ kept. Every $ is stripped,
    // so a.Outer$Inner is compared as a.OuterInner.
    allClasses.filterNot { f => filterObjectClass.contains(f.getName) }
  }

}
