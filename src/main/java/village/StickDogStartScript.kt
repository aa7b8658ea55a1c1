package village

import animal.script.Pose

/**
 * The dog's side of the stick game: it stands, ready to run.
 */
class StickDogStartScript(repeat: UInt, arena: VillageArena, activity: String) :
    DogStartScript(repeat, arena, activity, Pose.STAND)
