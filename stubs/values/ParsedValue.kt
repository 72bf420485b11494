// Stand-in for a parsed value: the JSON value read from the whole text.
package values

import org.json.JSONTokener

class ParsedValue(@JvmField val value: Any?) {
    fun interface Parser {
        fun parse(text: String): ParsedValue
    }

    companion object {
        @JvmField val PARSER = Parser { ParsedValue(JSONTokener(it).nextValue()) }
    }
}
