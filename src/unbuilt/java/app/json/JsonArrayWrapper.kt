/*
 * Holds an array parsed from JSON text by the companion json instance. Its constructor throws on
 * text it cannot parse, which isValidJsonArray and JsonSettings.getValue depend on.
 */
package app.json

import lp.b_2
import lp.c_2
import lp.e_2
import lp.v_2

public class JsonArrayWrapper {

    private var elements: c_2 = c_2(emptyList())

    public constructor()

    public constructor(source: String) {

        json.d()
        val elements = json.a(lp.c_2.Companion.serializer(), source)

        this.elements = elements
    }

    /**
     * Parses the element's text again as JsonSettings, so an element that is not an object throws.
     */
    public fun getItem(index: Int): JsonSettings {
        return JsonSettings(elements.get(index).toString())
    }

    public fun size(): Int {
        return elements.size
    }

    public override fun toString(): String {
        return elements.toString()
    }

    companion object {
        private val json: b_2 = v_2.b(null, { configureJson(it) }, 1, null)

        private fun configureJson(builder: e_2) {
            builder.c(true)
        }
    }
}
