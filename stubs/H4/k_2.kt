// Stand-in for the JSON library's object constructor and its failure.
package H4

fun interface k_2 { fun a(): Any? }

class o_2(message: String) : RuntimeException(message)
