package app.grandpa

import grandfather.BenchActivityScript

/**
 * Grandpa rests on the bench (the "bench" command's scene).
 */
class GrandpaBenchScript : BenchActivityScript(0)
