// Stand-in for protobuf's repeated-field list.
package com.google.protobuf

class x_2 {
    interface c_2<E> : MutableList<E>

    class ProtobufArrayList<E>(items: Collection<E>) : ArrayList<E>(items), c_2<E>
}
