package motion

import animal.script.Pose

/**
 * Gets the animal on its feet (or keeps it standing) and lets it stand idle.
 */
class StandMotion : PoseMotion(Pose.STAND)
