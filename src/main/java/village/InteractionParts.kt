package village

import app.grandpa.GrandmaKnitScene
import app.renlatec.GrandmaPhotoScript
import app.renlatec.RenlaTecScene
import app.renlatec.SnowballScene

// What the arena's commands call on the two-actor scenes that start an interaction: choose the
// set-up (prepare), the activity both take part in (getName) and each one's part.

fun RenlaTecScene.prepare() = chooseVariant()

fun RenlaTecScene.getName(): String = PATTY_CAKE_ANIM

fun RenlaTecScene.GrandpaPart(): RenlaTecScene.GrandpaRenlaTecSetup = GrandpaRenlaTecSetup()

fun RenlaTecScene.GrandmaPart(): RenlaTecScene.GrandmaRenlaTecSetup = GrandmaRenlaTecSetup()

fun GrandmaPhotoScript.prepare() = chooseVariant()

fun GrandmaPhotoScript.getName(): String = animFolder

fun GrandmaPhotoScript.GrandpaPart(): GrandmaPhotoScript.GrandpaPhotoAction = GrandpaPhotoAction()

fun GrandmaPhotoScript.GrandmaPart(): GrandmaPhotoScript.GrandmaPhotoAction = GrandmaPhotoAction()

fun SnowballScene.prepare() = randomizeSetup()

fun SnowballScene.getName(): String = snowballTag

fun SnowballScene.GrandpaPart(): SnowballScene.GrandpaSnowballTask = GrandpaSnowballTask()

fun SnowballScene.GrandmaPart(): SnowballScene.GrandmaSnowballTask = GrandmaSnowballTask()

/**
 * The place grandma knits at (the knitting scene's factory).
 */
fun GrandmaKnitScene.Companion.Step(): GrandmaKnitScene.GrandmaKnitFactory = GrandmaKnitScene.GrandmaKnitFactory()
