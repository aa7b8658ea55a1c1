package action

import kotlin.reflect.KClass

/**
 * Makes steps by class: each class is registered with the function that makes a new one.
 */
class ActionFactory {
    private val makers = HashMap<KClass<*>, () -> ActionBase>()

    fun <T : ActionBase> register(type: KClass<T>, maker: () -> T) {
        makers[type] = maker
    }

    /**
     * A new step of class [type]; throws when the class is not registered.
     */
    fun create(type: KClass<*>): ActionBase {
        val maker = makers[type] ?: throw IllegalArgumentException("No action registered for ${type.simpleName}")
        return maker()
    }
}
