/*
 * Checks that NativeLandscapeInfos.load fills the shared LandscapeInfoCollection with the built-in
 * landscapes, and that each parsed description answers size, property and manifest queries. The
 * collection is a single object keyed by id, so whatever load puts there stays for later calls and
 * tests in the same run.
 */
package catalogue

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeInfos

class CatalogueTest {
    @Test
    fun `load puts the built-in landscapes in description order with their trials`() {
        // Loading twice must not add duplicates: put replaces an info with the same id and keeps
        // its first position, so the list still holds exactly these eleven names in this order.
        NativeLandscapeInfos.load()
        NativeLandscapeInfos.load()
        val infos = LandscapeInfoCollection.getAll()
        assertEquals(
            listOf("Classic", "Town", "Village", "Americana", "Station", "Valley", "Seaside", "Airport", "Pagoda", "Ocean", "Sky"),
            infos.map { it.name }
        )
        for (info in infos) {
            // Only ids ending in .station or .ocean are trials, with 7 trial days and
            // rewardedTrial false. Every other landscape has 0 days and rewardedTrial true.
            val trial = info.id.endsWith(".station") || info.id.endsWith(".ocean")
            assertEquals(if (trial) 7 else 0, info.trialDaysCounter, info.id)
            assertEquals(!trial, info.rewardedTrial, info.id)
        }
    }

    @Test
    fun `the village description is read as written`() {
        NativeLandscapeInfos.load()
        val infos = LandscapeInfoCollection.getAll()
        val village = infos.single { it.id.endsWith(".village2") }
        assertEquals(960, village.width)
        assertFalse(village.getBoolean("show_nav_graph"))
        assertTrue(village.getBoolean("show_foreground"))
        // A property set as the string "true" overrides the false read from the description, and
        // getBoolean reads it back as true.
        village.setProperty("show_nav_graph", "true")
        assertTrue(village.getBoolean("show_nav_graph"))
        // Orientation 1 exists for the village, with pivot x 450 and undisclosed width 310. Sky
        // has no info for the same index, so the lookup returns null there.
        val portrait = village.getManifest().getOrientationInfo(1)!!
        assertEquals(450f, portrait.getPivot().getCoords()[0])
        assertEquals(310f, portrait.getUndisclosedSize().width)
        assertNull(infos.single { it.name == "Sky" }.getManifest().getOrientationInfo(1))
        assertEquals(200, infos.single { it.name == "Ocean" }.height)
    }
}
