// Stand-in for the reactive library's observer callback that gets an emitter.
package O5

interface g_2 { fun c(p0: Z5.c_2.a_2?) }
