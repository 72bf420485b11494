// Stand-in for a plugin's exception for a request it cannot serve.
package z4

class a_2(message: String) : Exception(message)
