// Stand-in for the Firebase user-agent publisher, here only a component key.
package A4

interface h_2
