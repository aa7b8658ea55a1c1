/*
 * Base for arena activities bound to one village level, set at construction and shown in toString.
 */
package animal.script

import levels.VillageLevels
import village.ArenaActivity

abstract class TargetAnimal(level: VillageLevels.LevelType): ArenaActivity() {
	init {
		setLevel(level)
	}

	override fun toString(): String {
		return "${super.toString()}, TargetScriptAnimal(level=${levelId.label})"
	}
}
