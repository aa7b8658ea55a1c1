/*
 * Gives cow controllers a typed view of their actor as a Cow.
 */
package cow

import livestock.LivestockController

abstract class CowActor : LivestockController("cow") {

    protected val cow: Cow
        get() = actor as Cow

}
