// Stand-in for a compatibility backend: the backend used in place of the default one, holding its level.
package compat

import backend.Backend

class FallbackBackend(val level: Int) : Backend
