// Stand-in for the JSON library's error when an instance cannot be created.
package jsonerrors

class InstanceCreationException(message: String?) : RuntimeException(message)
