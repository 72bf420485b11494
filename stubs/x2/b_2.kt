// Stand-in for a library callback that supplies a value.
package x2

class b_2 {
    interface a_2 { fun b(): Any? }
}
