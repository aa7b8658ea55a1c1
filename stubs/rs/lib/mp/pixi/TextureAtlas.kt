// Stand-in for the landscape host's texture atlas (a name only; there are no textures).
package rs.lib.mp.pixi

class TextureAtlas(val name: String)
