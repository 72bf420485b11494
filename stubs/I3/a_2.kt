// Stand-in for the crash reporter's breadcrumb handler.
package I3

interface a_2
