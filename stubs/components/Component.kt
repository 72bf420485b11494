// Stand-in for a component base class: a part that belongs to its owner.
package components

open class Component(@JvmField val owner: Any)
