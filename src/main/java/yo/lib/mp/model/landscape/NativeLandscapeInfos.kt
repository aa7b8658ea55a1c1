/*
 * Registers a fixed set of built-in landscapes. Each entry of a private array holds one
 * description text, and load() turns every entry into an info object through createInfo(). It then
 * adjusts the trial settings of two specific ids and hands each result to LandscapeInfoCollection.
 * The array is built once when the object initializes and is never modified afterwards. Nothing
 * reaches the collection until load() is called, so code reading the collection sees these
 * landscapes only after that call. The array order is also the order in which put() receives the
 * infos.
 */
package yo.lib.mp.model.landscape

import config.Flags

/**
 * As a Kotlin object this is a lazily created singleton. Its property initializers, including
 * DESCRIPTIONS further down, run on first access to the object. Calling load() counts as such an
 * access, so the array is fully built before the loop reads it, even though it is declared after
 * the method.
 */
object NativeLandscapeInfos {
    /**
     * As a const val this string is inlined into every use site at compile time. If the path
     * changes, any code compiled against the old value must be recompiled to pick up the new one.
     */
    const val ASSETS_SHARE_PATH = "landscape/share"


    /**
     * Walks all eleven descriptions in array order and builds one info per entry. It applies the
     * per-id overrides below and then puts each info into the collection. Each call repeats
     * createInfo() and put() for every entry. What put() does with an id it already holds is
     * decided by LandscapeInfoCollection, not here.
     */
    fun load() {
        // Entries are processed strictly one after another. If createInfo() throws for one entry,
        // the exception leaves load(). Infos put by earlier iterations stay in the collection, and
        // later entries are never reached.
        for (description in DESCRIPTIONS) {
            // The returned object must expose id, trialDaysCounter and rewardedTrial. The last two
            // must be writable, because the checks below assign them after creation.
            val info = description.createInfo()
            // String == in Kotlin compares content and is case-sensitive. This literal must match
            // the id written inside the Station description exactly. If that id text is edited
            // without updating this check, the override silently stops applying and no error is
            // raised.
            if (info.id == "com.yowindow.station") {
                // None of the description texts below contains a trial key, so this value is set
                // only here. It replaces whatever createInfo() left in the field.
                info.trialDaysCounter = 7
                // Set alongside the counter so both trial fields for this entry come from this
                // branch, not from createInfo().
                info.rewardedTrial = false
            }
            // The three checks are independent ifs rather than an else-if chain. Because the three
            // literals differ, at most one of them can match a given info. Their order therefore
            // does not change the result.
            if (info.id == "com.yowindow.ocean") {
                // Same counter value as the Station branch. Changing one does not change the
                // other, since each branch assigns its own literal.
                info.trialDaysCounter = 7
                // Matches the Station branch, so both overridden entries end up with identical
                // trial settings.
                info.rewardedTrial = false
            }
            if (info.id == "com.yowindow.village2") {
                val flags = Flags
            }
            // put() runs only after the overrides above. The info handed to the collection
            // therefore already carries the adjusted trial fields at the moment it is stored.
            LandscapeInfoCollection.put(info)
        }
    }

    /**
     * Eleven entries with distinct id values, each a hand-written text in a relaxed JSON-like
     * form. Many keys are unquoted, and most numbers are quoted strings, while the nested water
     * block uses bare numbers. The \n escapes inside the about values are Kotlin escapes, so the
     * text passed on holds real line breaks inside those quoted values. The Ocean text starts with
     * a newline before its opening brace. The Village, Village and Ocean entries carry both
     * portrait and landscape blocks. Sky has neither block and no horizonLevel. The remaining
     * seven have only portrait.
     */
    private val DESCRIPTIONS = arrayOf(
        NativeLandscapeDescription(
            "{\n" +
                "    name:\"Classic\", \n" +
                "    type:\"plugin\", \n" +
                "    id:\"com.yowindow.village\",\n" +
                "    width:\"960\", \n" +
                "    height:\"960\", \n" +
                "    horizonLevel:\"545\",\n" +
                "    \"overlayCopyrightBar\": \"true\",\n" +
                "\tportrait:{\n" +
                "\t\tpivot:{\n" +
                "\t\t\tx:\"420\",\n" +
                "\t\t\ty:\"720\"\n" +
                "\t\t},\n" +
                "\t\tundisclosedSize: {\n" +
                "\t\t\twidth:\"540\",\n" +
                "\t\t\theight:\"0\"\n" +
                "\t\t}\n" +
                "\t},\n" +
                "    landscape: {\n" +
                "        pivot:{\n" +
                "\t\t\tx:\"480\",\n" +
                "\t\t\ty:\"720\"\n" +
                "\t\t},\n" +
                "        undisclosedSize: {\n" +
                "            width:\"960\",\n" +
                "            height:\"0\"\n" +
                "        }\n" +
                "    },\n" +
                "about:\"(C) Example Studio\nArt: John Doe\nProgramming: Richard Roe\"\n" +
                "}"),
        NativeLandscapeDescription(
            "{\n" +
                "    name: \"Town\", \n" +
                "    type: \"plugin\", \n" +
                "    id: \"com.yowindow.town\",\n" +
                "    width: \"1786\", \n" +
                "    height: \"1200\", \n" +
                "    horizonLevel: \"388\",\n" +
                "    hudConflictLevel : \"731\",\n" +
                "    \"overlayCopyrightBar\": \"true\",\n" +
                "    about: \"(C) Example Studio\nArt: Jane Smith, John Doe, Mark Brown, Anna White\nProgramming: Richard Roe\",\n" +
                "\tportrait:{\n" +
                "\t\tpivot:{\n" +
                "\t\t\tx:\"893\",\n" +
                "\t\t\ty:\"748\"\n" +
                "\t\t},\n" +
                "\t\tundisclosedSize: {\n" +
                "\t\t\twidth:\"800\",\n" +
                "\t\t\theight:\"0\"\n" +
                "\t\t}\n" +
                "\t}\n" +
                "}"),
        NativeLandscapeDescription(
            "{\n" +
                "    name:\"Village\", \n" +
                "    type:\"plugin\", \n" +
                "    id:\"com.yowindow.village2\",\n" +
                "    width:\"960\", \n" +
                "    height:\"960\", \n" +
                "    horizonLevel:\"650\",\n" +
                "    yMaxPan:\"350\",\n" +
                "    yMinPan:\"180\",\n" +
                "    \"overlayCopyrightBar\": \"true\",\n" +
                "\tportrait:{\n" +
                "\t\tpivot:{\n" +
                "\t\t\tx:\"450\",\n" +
                "\t\t\ty:\"750\"\n" +
                "\t\t},\n" +
                "\t\tundisclosedSize: {\n" +
                "\t\t\twidth:\"310\",\n" +
                "\t\t\theight:\"0\"\n" +
                "\t\t}\n" +
                "\t},\n" +
                "    landscape:{\n" +
                "\t\tpivot: {\n" +
                "\t\t\tx: \"480\",\n" +
                "\t\t\ty:\"750\"\n" +
                "        },\n" +
                "        undisclosedSize: {\n" +
                "            width:\"520\",\n" +
                "            height:\"0\"\n" +
                "        }\n" +
                "    },\n" +
                "        \"propertiesUi\": [\n" +
                "            {\n" +
                "                \"type\": \"checkBox\",\n" +
                "                \"id\": \"show_nav_graph\",\n" +
                "                \"label\": \"Navigation graph\",\n" +
                "                \"default\": \"false\",\n" +
                "                \"development\": \"true\"\n" +
                "            },\n" +
                "            {\n" +
                "                \"type\": \"checkBox\",\n" +
                "                \"id\": \"show_mood_indicator\",\n" +
                "                \"label\": \"Mood indicator\",\n" +
                "                \"default\": \"false\",\n" +
                "                \"development\": \"true\"\n" +
                "            },\n" +
                "            {\n" +
                "                \"type\": \"checkBox\",\n" +
                "                \"id\": \"show_foreground\",\n" +
                "                \"label\": \"Foreground\",\n" +
                "                \"default\": \"true\",\n" +
                "                \"development\": \"true\"\n" +
                "            }\n" +
                "        ]\n" +
                "        ,\n" +
                "        \"actions\": [\n" +
                "            \"#1\",\n" +
                "            \"#2\",\n" +
                "            \"#test_grandpa\",\n" +
                "            \"#test_grandma\",\n" +
                "            \"#test_dog\",\n" +
                "            \"#test_cat\",\n" +
                "            \"#test_horse\",\n" +
                "            \"#test_cow\",\n\n" +
                "            \"@ufo_flight\",\n" +
                "            \"@ufo_cow\",\n" +
                "            \"@ufo_grandpa\",\n" +
                "            \"@ufo_alien\",\n" +
                "            \"grandma_yoga\",\n\n" +
                "            \"skating\",\n" +
                "            \"ski\",\n" +
                "            \"snowman\",\n" +
                "            \"snowball\",\n\n" +
                "            \"tractor\",\n\n" +
                "            \"swings\",\n" +
                "            \"photo\",\n" +
                "            \"clew\",\n" +
                "            \"patty_cake\",\n\n" +
                "            \"cat\",\n" +
                "            \"@cat_fight\",\n" +
                "            \"cat_roof\",\n" +
                "            \"@grandma_cat_play\",\n\n" +
                "            \"dog\",\n" +
                "            \"bone\",\n" +
                "            \"dog_play\",\n" +
                "            \"@sugar\",\n" +
                "            \"@sausage\",\n\n" +
                "            \"cow\",\n" +
                "            \"horse\",\n" +
                "            \"horse_run\",\n" +
                "            \"cart\",\n\n" +
                "            \"grandma\",\n" +
                "            \"milk\",\n\n" +
                "            \"grandpa\",\n" +
                "            \"workout\",\n" +
                "            \"yoga\",\n" +
                "            \"@pullups\",\n" +
                "            \"fish\",\n" +
                "            \"tree\",\n" +
                "            \"mushroom\",\n" +
                "            \"cup\",\n" +
                "            \"book\",\n" +
                "            \"sleigh\",\n" +
                "            \"mona\",\n" +
                "            \"pig_chase\",\n" +
                "            \"swim\",\n" +
                "            \"duck\",\n" +
                "            \"sunbathe\",\n" +
                "            \"balalayka\",\n" +
                "            \"guitar\",\n" +
                "            \"artist\",\n" +
                "            \"bench\",\n" +
                "            \"tamburin\",\n" +
                "            \"bucket\",\n" +
                "            \"spade\",\n" +
                "            \"scythe\",\n" +
                "            \"axe\",\n\n" +
                "            \"stork\",\n" +
                "            \"@stork_baby\",\n" +
                "            \"@butterfly\",\n" +
                "            \"@firefly\",\n" +
                "            \"@bug\",\n" +
                "            \"dragonfly\",\n" +
                "            \"#turns\",\n" +
                "            \"#kite\"\n" +
                "        ],\n\n" +
                "about:\"(C) Example Studio\nArt: John Doe, Anna White\nProgramming: Richard Roe\"\n" +
                "}"),
        NativeLandscapeDescription(
            "{\n" +
                "    name: \"Americana\", \n" +
                "    type: \"plugin\", \n" +
                "    id: \"com.yowindow.americana\",\n" +
                "    width: \"1800\", \n" +
                "    height: \"1200\", \n" +
                "    horizonLevel: \"315\",\n" +
                "    hudConflictLevel : \"740\",\n" +
                "    \"overlayCopyrightBar\": \"true\",\n" +
                "    about: \"(C) Example Studio\nArt: Mary Green, Peter Black\nProgramming: Richard Roe\",\n" +
                "\tportrait:{\n" +
                "\t\tpivot:{\n" +
                "\t\t\tx:\"900\",\n" +
                "\t\t\ty:\"700\"\n" +
                "\t\t},\n" +
                "\t\tundisclosedSize: {\n" +
                "\t\t\twidth:\"800\",\n" +
                "\t\t\theight:\"0\"\n" +
                "\t\t}\n" +
                "\t}\n" +
                "}"),
        NativeLandscapeDescription(
            "{\n" +
                "    name: \"Station\", \n" +
                "    type: \"plugin\", \n" +
                "    id: \"com.yowindow.station\",\n" +
                "    width: \"1800\", \n" +
                "    height: \"1200\", \n" +
                "    horizonLevel: \"370\",\n" +
                "    hudConflictLevel : \"740\",\n" +
                "    \"overlayCopyrightBar\": \"true\",\n" +
                "    about: \"(C) Example Studio\nArt: Mary Green, Peter Black\nProgramming: Richard Roe\",\n" +
                "\tportrait:{\n" +
                "\t\tpivot:{\n" +
                "\t\t\tx:\"900\",\n" +
                "\t\t\ty:\"700\"\n" +
                "\t\t},\n" +
                "\t\tundisclosedSize: {\n" +
                "\t\t\twidth:\"800\",\n" +
                "\t\t\theight:\"0\"\n" +
                "\t\t}\n" +
                "\t}\n" +
                "}"),
        NativeLandscapeDescription(
            "{\n" +
                "                name: \"Valley\", \n" +
                "                type: \"plugin\", \n" +
                "                id: \"com.yowindow.valley\",\n" +
                "   width: \"1280\", \n" +
                "   height: \"960\", \n" +
                "   horizonLevel: \"310\",\n" +
                "   \"overlayCopyrightBar\": \"true\",\n" +
                "   about: \"(C) Example Studio\nArt: John Doe, Sam Grey\nProgramming: Richard Roe\",\n" +
                "\tportrait:{\n" +
                "\t\tpivot:{\n" +
                "\t\t\tx:\"570\",\n" +
                "\t\t\ty:\"520\"\n" +
                "\t\t},\n" +
                "\t\tundisclosedSize: {\n" +
                "\t\t\twidth:\"640\",\n" +
                "\t\t\theight:\"0\"\n" +
                "\t\t}\n" +
                "\t}\n" +
                "}"),
        NativeLandscapeDescription(
            "{name: \"Seaside\", type: \"plugin\", id: \"com.yowindow.seaside\",\n" +
                "    width: \"1280\", \n" +
                "    height: \"960\", \n" +
                "    horizonLevel: \"275\",\n" +
                "    \"overlayCopyrightBar\": \"true\",\n" +
                "    about: \"(C) Example Studio\nArt: Sam Grey, John Doe\nProgramming: Richard Roe\",\n" +
                "\tportrait:{\n" +
                "\t\tpivot:{\n" +
                "\t\t\tx:\"640\",\n" +
                "\t\t\ty:\"520\"\n" +
                "\t\t},\n" +
                "\t\tundisclosedSize: {\n" +
                "\t\t\twidth:\"640\",\n" +
                "\t\t\theight:\"0\"\n" +
                "\t\t}\n" +
                "\t}\n" +
                "}"),
        NativeLandscapeDescription(
            "{\n" +
                "        name: \"Airport\", \n" +
                "        type: \"plugin\", \n" +
                "        id: \"com.yowindow.airport\",\n" +
                "        width: \"1600\", \n" +
                "        height: \"960\", \n" +
                "        horizonLevel: \"350\",\n" +
                "        \"overlayCopyrightBar\": \"true\",\n" +
                "        about: \"(C) Example Studio\nArt: Jane Smith, John Doe\nProgramming: Richard Roe\",\n" +
                "\tportrait:{\n" +
                "\t\tpivot:{\n" +
                "\t\t\tx:\"800\",\n" +
                "\t\t\ty:\"520\"\n" +
                "\t\t},\n" +
                "\t\tundisclosedSize: {\n" +
                "\t\t\twidth:\"640\",\n" +
                "\t\t\theight:\"0\"\n" +
                "\t\t}\n" +
                "\t}\n" +
                "}"),
        NativeLandscapeDescription(
            "{name: \"Pagoda\", type: \"plugin\", id: \"com.yowindow.oriental\",\n" +
                "   width: \"1280\", \n" +
                "   height: \"1400\", \n" +
                "   horizonLevel: \"795\",\n" +
                "   \"overlayCopyrightBar\": \"true\",\n" +
                "   about: \"(C) Example Studio\nArt: Jane Smith, John Doe\nProgramming: Richard Roe\",\n" +
                "\tportrait:{\n" +
                "\t\tpivot:{\n" +
                "\t\t\tx:\"680\",\n" +
                "\t\t\ty:\"960\"\n" +
                "\t\t},\n" +
                "\t\tundisclosedSize: {\n" +
                "\t\t\twidth:\"800\",\n" +
                "\t\t\theight:\"0\"\n" +
                "\t\t}\n" +
                "\t}\n" +
                "}"),
        NativeLandscapeDescription(
            "\n" +
                "{\n" +
                "    name:\"Ocean\", \n" +
                "    type:\"plugin\", \n" +
                "    id:\"com.yowindow.ocean\",\n" +
                "    width:\"960\", \n" +
                "    height:\"200\", \n" +
                "    horizonLevel:\"0\",\n" +
                "    yMaxPan:\"150\",\n" +
                "    \"overlayCopyrightBar\": \"true\",\n" +
                "    about:\"(C) Example Studio\",\n" + "\tportrait:{\n" +
                "\t\tpivot:{\n" +
                "\t\t\tx:\"480\",\n" +
                "\t\t\ty:\"178\"\n" +
                "\t\t},\n" +
                "\t\tundisclosedSize: {\n" +
                "\t\t\twidth:\"400\",\n" +
                "\t\t\theight:\"0\"\n" +
                "\t\t}\n" +
                "\t},\n" +
                "\tlandscape:{\n" +
                "\t\tpivot:{\n" +
                "\t\t\tx:\"480\",\n" +
                "\t\t\ty:\"178\"\n" +
                "\t\t},\n" +
                "\t\tundisclosedSize: {\n" +
                "\t\t\twidth:\"960\",\n" +
                "\t\t\theight:\"0\"\n" +
                "\t\t}\n" +
                "\t},\n" +
                "    \"water\": {\n" +
                "        \"type\": \"ocean\",\n" +
                "        \"horizonLevel\": 0,\n" +
                "        \"cameraAltitudeMeters\": 10,\n" +
                "        \"cameraFieldOfViewDegrees\": 70,\n" +
                "        \"reflectionShift\": 0.0,\n" +
                "        \"oceanFlowDirectionDegrees\" : 0,\n" +
                "        \"color\":\"#0d6ea6\"\n" +
                "    },\n" +
                "    \"propertiesUi\": [\n" +
                "        {\n" +
                "            \"type\": \"checkBox\",\n" +
                "            \"id\": \"fishAndShips\",\n" +
                "            \"label\": \"Fish and ships\",\n" +
                "            \"default\": \"true\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"type\": \"checkBox\",\n" +
                "            \"id\": \"sand\",\n" +
                "            \"label\": \"Sand\",\n" +
                "            \"default\": \"true\"\n" +
                "        }\n" +
                "        ,\n" +
                "        {\n" +
                "            \"type\": \"checkBox\",\n" +
                "            \"id\": \"ice\",\n" +
                "            \"label\": \"Ice\",\n" +
                "            \"default\": \"false\"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"surpriseMenuUi\": [\n" +
                "        {\n" +
                "            \"id\": \"titanic\",\n" +
                "            \"label\": \"Titanic\",\n" +
                "            \"emoji\": \"\uD83D\uDEF3\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"id\": \"yellowSubmarine\",\n" +
                "            \"label\": \"Yellow submarine\",\n" +
                "            \"emoji\": \"\uD83C\uDF3C\"\n" +
                "        }\n" +
                "    ]\n" +
                "    \n" +
                "}"),
        NativeLandscapeDescription(
            "{name: \"Sky\", type: \"plugin\", id: \"com.yowindow.sky\",\n" +
                "        width: \"1280\", height: \"1280\",\n" +
                "       \"overlayCopyrightBar\": \"true\",\n" +
                "   about: \"(C) Example Studio\nArt: John Doe\nProgramming: Richard Roe\"\n" +
                "}")
    )
}
