// Stand-in for the JSON library's object constructor and its failure.
package H4

fun interface k_2 { fun a(): Any? }

typealias o_2 = jsonerrors.InstanceCreationException
