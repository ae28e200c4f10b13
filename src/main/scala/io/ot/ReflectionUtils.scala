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
    val classNames = allClasses.map(_.getName)

    // When both a.Foo and a.Foo$ are found, a.Foo$ is dropped and a.Foo kept.
    allClasses.filterNot { f => f.getName.endsWith("$") && classNames.contains(f.getName.stripSuffix("$")) }
  }

}
