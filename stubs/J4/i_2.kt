// Stand-in for the JSON library's object constructor callback.
package J4

interface i_2 { fun k(): Any? }
