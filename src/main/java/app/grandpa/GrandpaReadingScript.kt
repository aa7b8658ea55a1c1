package app.grandpa

import grandfather.BenchActivityScript

/**
 * Grandpa reads his book on the bench (the "book" command's scene).
 */
class GrandpaReadingScript : BenchActivityScript(3)
