// Stand-in for a unit value that a finished step resumes with.
package core

object Done
