/*
 * Finds collector classes by listing compiled class files and builds each one by reflection with a
 * result list and a recording listener. Typed collectors must put their value first and reject a
 * wrong type, Void ones must put null first, and every failure must leave the list alone and pass
 * errorList's two elements on. Class names decide which value type each collector expects.
 */
package app.async

import java.io.File
import messaging.Callbacks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/** Runs every collector class of this package as a caller would. */
class CollectorsTest {
  /**
   * Needs the project root as working directory and compiled classes in target/classes; files
   * containing '$', which are nested or anonymous classes, are skipped.
   */
  private val collectors = File("target/classes/app/async").list()!!
    .filter { it.startsWith("Collector") && !it.contains('$') }
    .map { Class.forName("app.async." + it.removeSuffix(".class")) }

  private val valueOfFamily = mapOf<String, Any>("Item" to AsyncLists.Item(), "List" to listOf(1, 2),
    "Option" to AsyncLists.Option(), "Page" to AsyncLists.Page(), "Record" to AsyncLists.Record(), "Text" to "text")

  /**
   * E.g. CollectorItemVariant3 gives Item and CollectorVoid gives Void; a name that matches no key
   * of valueOfFamily makes getValue throw.
   */
  private fun family(collector: Class<*>) = collector.simpleName.removePrefix("Collector").substringBefore("Variant")

  private class Heard : Callbacks.ResultListener {
    val lists = mutableListOf<ArrayList<Any?>>()
    override fun onResult(result: ArrayList<Any?>) { lists += result }
  }

  private fun create(collector: Class<*>, results: ArrayList<Any?>, listener: Heard) =
    collector.getConstructor(ArrayList::class.java, Callbacks.ResultListener::class.java).newInstance(results, listener)

  @Test
  fun typedCollectorsPutTheResultFirstAndHandOnTheSameList() {
    val typed = collectors.filter { family(it) != "Void" }
    assertEquals(25, typed.size)
    for (collector in typed) {
      val value = valueOfFamily.getValue(family(collector))
      val results = arrayListOf<Any?>("earlier")
      val heard = Heard()
      (create(collector, results, heard) as AsyncLists.Callback).onSuccess(value)
      // The value lands at index 0, ahead of "earlier", so collectors must insert, not append.
      assertEquals(collector.simpleName, listOf(value, "earlier"), results)
      assertSame(results, heard.lists.single())

      // Text collectors get an Item and all others a String, so each one receives a type its cast
      // must refuse.
      val wrong: Any = if (value is String) AsyncLists.Item() else "text"
      try {
        (create(collector, arrayListOf(), heard) as AsyncLists.Callback).onSuccess(wrong)
        // AssertionError is not a ClassCastException, so it escapes the catch and fails the test.
        throw AssertionError("${collector.simpleName} took a wrong type")
      } catch (expected: ClassCastException) {
      }
    }
  }

  @Test
  fun voidCollectorsPutNullFirstAndHandOnTheSameList() {
    val void = collectors.filter { family(it) == "Void" }
    assertEquals(11, void.size)
    for (collector in void) {
      val results = arrayListOf<Any?>("earlier")
      val heard = Heard()
      (create(collector, results, heard) as AsyncLists.VoidCallback).onSuccess()
      assertEquals(collector.simpleName, listOf(null, "earlier"), results)
      assertSame(results, heard.lists.single())
    }
  }

  @Test
  fun failuresLeaveTheListAndHandOnTheErrorList() {
    for (collector in collectors) {
      val results = arrayListOf<Any?>("earlier")
      val heard = Heard()
      val error = IllegalStateException("no connection")
      when (val instance = create(collector, results, heard)) {
        is AsyncLists.Callback -> instance.onFailure(error)
        is AsyncLists.VoidCallback -> instance.onFailure(error)
      }
      assertEquals(listOf("earlier"), results)
      assertEquals(collector.simpleName, listOf("IllegalStateException", "no connection"), heard.lists.single())
    }
  }
}
