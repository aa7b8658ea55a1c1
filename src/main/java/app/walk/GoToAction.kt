package app.walk

import app.village.move.MoveScript

/**
 * Walks to nav node [node].
 */
class GoToAction(node: Int) : MoveScript(node)
