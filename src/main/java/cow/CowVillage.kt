package cow

import village.VillageArena

/*
 * What the cow's scripts ask the village for.
 */

fun VillageArena.ufo() = ufo

fun VillageArena.grandma() = grandma
