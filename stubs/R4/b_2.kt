// Stand-in for the in-app messaging cached campaigns' type.
package R4

class b_2
