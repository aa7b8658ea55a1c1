package dogs

import animal.script.WanderScript
import dog.Dog

/**
 * The dog's main script: the steps it is given (a dig, its part of a scene), then waiting or its
 * own life (see [WanderScript]). Made with the dog, it is bound to it before it runs.
 */
class DogScript() : WanderScript("dog") {
    constructor(dog: Dog) : this() {
        actor = dog
    }
}
