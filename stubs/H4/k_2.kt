// Stand-in for the JSON library's instance creator.
package H4

fun interface k_2 { fun a(): Any? }
