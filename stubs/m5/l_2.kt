// Stand-in for a library callback interface that declares no member.
package m5

class l_2 {
    interface b_2
}
