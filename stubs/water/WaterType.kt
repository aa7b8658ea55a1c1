// Stand-in for the landscape host's water kinds.
package water

enum class WaterType {
    POND
}
