// Stand-in for the reactive library's consumer and predicate callbacks under their other names.
package T5

typealias d_2 = io.reactivex.functions.Consumer<Any?>

typealias b_2 = io.reactivex.functions.Predicate<Any?>
