// Stand-in for the crash reporter's breadcrumb handler: the analytics event handler under its other name.
package I3

typealias a_2 = crashevents.EventHandler
