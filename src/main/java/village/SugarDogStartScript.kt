package village

import animal.script.Pose

/**
 * The dog's side of the sugar feeding: it sits and begs.
 */
class SugarDogStartScript(repeat: UInt, arena: VillageArena, activity: String) :
    DogStartScript(repeat, arena, activity, Pose.SIT)
