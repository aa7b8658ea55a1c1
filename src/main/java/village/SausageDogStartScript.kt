package village

import animal.script.Pose

/**
 * The dog's side of the sausage feeding: it sits and begs.
 */
class SausageDogStartScript(repeat: UInt, arena: VillageArena, activity: String) :
    DogStartScript(repeat, arena, activity, Pose.SIT)
