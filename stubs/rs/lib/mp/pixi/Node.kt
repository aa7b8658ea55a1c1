// Stand-in for the landscape host's render node handle (a type only; nothing is drawn).
package rs.lib.mp.pixi

open class Node
