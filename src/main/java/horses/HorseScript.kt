package horses

import animal.script.WanderScript

/**
 * The horse's main script: the steps it is given (a cart ride, a run along the road), then its
 * own life on the road (see [WanderScript]).
 */
class HorseScript : WanderScript("horse")
