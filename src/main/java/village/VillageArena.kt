/*
 * Runs the village scene: it loads the scene's Spine props, builds and places the villagers and
 * animals on attach, drives their random or requested activities, and tears them down again.
 * doLoad fills the private SpineObject fields through PropFactory callbacks. doAfterAttach then
 * requires those objects, creates the actors, starts their asset loads and activities, and places
 * the props. doDetach undoes the attach but keeps the loaded SpineObjects, which doDispose frees
 * together with the spine manager created in doInit. Wind, weather and landscape-context listeners
 * keep the tree, the rain overlay and the chickens in step with the host, while doSpecialEvent and
 * the start* helpers launch scenes between actors once each of them has loaded.
 */
package village

import arena.ActorAnimal as SpineActor
import animal.AnimalPartScript
import animal.script.AnimalWalkActivity as WalkToScript
import bugs.BugController
import bugs.BugScript
import butterflies.ButterflyController
import butterflies.FlightScript
import butterflies.FlyingInsect
import catwander.CatActor as Cat
import cats.CatScript
import cats.RoofClimb
import chickens.ChickenFlock
import controller.BenchController
import controller.DoorController
import core.AppFlags
import base.DirectionUtils as Direction
import core.Platform
import cow.Cow
import cows.CowScript
import creature.CreatureStepScript
import creature.PlayAnimationScript
import animal.script.Pose
import dogs.DigScript
import dog.Dog
import dogs.DogScript
import dragonflies.DragonflyController
import dragonflies.DragonflyScript
import family.Painter as ArtistScript
import grandfather.AxeScript
import grandfather.BenchActivityScript
import app.grandpa.WellScript as BucketScript
import grandfather.CupScript
import grandfather.DuckScript
import grandfather.ExerciseScript
import grandfather.FishingScript
import app.grandpa.Grandpa
import app.grandpa.ScriptBase as GrandpaBaseScript
import app.grandpa.GrandpaWanderScript as GrandpaScript
import grandfather.IceFishingScript
import grandfather.KiteScript
import app.grandpa.GrandmaKnitScene as Knitting
import grandfather.MushroomScript
import app.grandpa.PigPursuitScript as PigChaseScript
import app.grandpa.GrandpaPullupsScene as PullupScript
import grandfather.ScytheScript
import grandfather.SkatingScript
import app.grandpa.GrandpaSki as SkiScript
import app.grandpa.PigSleddingScript as SleighScript
import app.grandpa.GrandpaSnowmanScene as SnowmanScript
import grandfather.SpadeScript
import grandfather.SunbatheScript
import grandfather.SwimScript
import grandfather.TamburinScript
import app.grandpa.GrandpaAppleTreeScene as TreeScript
import app.grandpa.GrandpaWalkAroundHouseScene as TurnsScript
import grandma.Grandma
import grandmother.GrandmaScript
import grandmother.GrandmaYogaScript
import grandma.BenchGrandma as MonaScript
import horses.CartScript
import horses.Horse
import horses.HorseScript
import motion.WaitForScript
import app.renlatec.GrandpaDogScene as FeedingInteraction
import interaction.GrandmaCatPlay
import app.renlatec.RenlaTecScene as PattyCake
import app.renlatec.GrandmaPhotoScript as PhotoInteraction
import app.renlatec.DogEatsSausage as SausageInteraction
import app.renlatec.SnowballScene as SnowballFight
import app.renlatec.StickPlayScript as StickInteraction
import interaction.SugarInteraction
import interaction.SwingInteraction
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.random.Random
import landscape.Arena
import landscape.Overlays
import util.MathUtil
import person.PersonPartScript
import pigs.Pig
import random.Randoms
import app.random.WeightedChooser as WeightedRandom
import route.Routes
import rs.core.event.DeltaEvent
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorStage
import rs.lib.mp.gl.actor.ActorSupport
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.LineTrace
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import scene.VillageView
import levels.VillageLevels.LevelType
import script.ActorScript
import spineruntime.SpineRuntime
import storks.StorkBabyScript
import storks.StorkController
import storks.StorkFlightScript
import storks.StorkLandingScript
import time.TimeUtil
import tractors.Tractor
import tractors.TractorScript
import ufos.AlienScript
import ufo.Ufo
import ufos.UfoFlightScript
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import color.createColorTransform
import landscape.spine.SpineLandscapeActor
import level.SpineTimeline
import navigation.NavGraph
import rs.lib.mp.pixi.Container
import yo.lib.mp.gl.landscape.context.applyColorTransform

class VillageArena : Arena() {
    /**
     * Created in doAfterAttach from the loaded door object. doDetach disposes it, and doAppear
     * closes the door after a long absence.
     */
    lateinit var doorController: DoorController
    lateinit var grandma: Grandma
    lateinit var dog: Dog
    lateinit var cat: Cat
    lateinit var horse: Horse
    lateinit var cow: Cow
    lateinit var pig: Pig
    lateinit var well: SpineActor
    /**
     * Set in doLoad, so doDispose and the wind updates depend on doLoad having run.
     */
    lateinit var tree: TreeActor
    lateinit var treeWind: SpineActor
    lateinit var treeObjects: SpineActor
    lateinit var tractor: Tractor
    lateinit var ufo: Ufo
    lateinit var cat2: Cat
    /**
     * The private spine fields here are filled by doLoad's callbacks, read with checkNotNull in
     * doAfterAttach, taken out of their actors in doDetach and disposed in doDispose.
     */
    private var treeObjectsSpine: SpineObject? = null
    /**
     * Stays null when the snowman task was not added or failed; placeSnowman then places nothing.
     */
    var snowmanSpine: SpineObject? = null
    lateinit var chickenFlock: ChickenFlock
    lateinit var benchController: BenchController
    private var doorSpine: SpineObject? = null
    private var wellSpine: SpineObject? = null
    private var stumpSpine: SpineObject? = null
    private var treeWindSpine: SpineObject? = null
    /**
     * Declared before viewController, whose initializer calls getRoutes() and so reads layout.
     * Kotlin initializes properties in declaration order, so swapping the two would read layout
     * before it is set.
     */
    private val layout = VillageLayout(this)
    private val viewController: VillageView = VillageView(getRoutes())
    val spineLoader = PropFactory(this)
    /**
     * Holds every actor that createActors makes, in creation order; resetActors and disposeActors
     * walk this list.
     */
    private val actors = ArrayList<SpineActor>()
    val ambience = VillageAmbience(this)
    val storkController = StorkController(this)
    val butterflyController = ButterflyController(this)
    private val dragonflyController = DragonflyController(this)
    private val bugController = BugController(this)
    val frontPathNodes = listOf(24, 5, 0, 23, 1, 21, 22)
    /**
     * Holds the name of the storm animation last set on treeWind. It is reset to empty on each
     * attach, so the first storm after an attach sets its animation again.
     */
    private var treeWindAnimation = ""
    val helper = VillageHelper(this)

    lateinit var grandpa: Grandpa
    /**
     * Prop slots that PropFactory's getOrCreate methods fill and read. doDetach disposes and nulls
     * the stick, sausage and water slots.
     */
    var stickActor: SpineActor? = null
    var sausageActor: SpineActor? = null
    var bucketActor: SpineActor? = null
    var waterPluhActor: SpineActor? = null
    var waterSplashActor: SpineActor? = null

    /**
     * The work is posted to the renderer's thread controller rather than run inline. true disposes
     * and recreates every actor; false only starts random activities, which still obey the static,
     * test and demo flags.
     */
    fun refresh(force: Boolean) {
        getRenderer().getThreadController().post {
            if (force) {
                disposeActors()
                createActors()
            } else {
                startRandomActivities()
            }
        }
    }

    /**
     * The arena's container is an ActorStage named "arena", which holds the actors, props and
     * overlays.
     */
    override fun doCreateContainer(): DisplayObject {
        val stage = ActorStage()
        stage.setName("arena")
        return stage
    }

    /**
     * Each prop callback stores its object only on success, and checkNotNull there matches the
     * non-null use in doAfterAttach. The snowman's callback may store null. The composite is
     * started here and then returned.
     */
    override fun doLoad(): Task {
        tree = TreeActor(this)
        val parentTask = CompositeTask()
        parentTask.add(spineLoader.loadDoorTask { doorSpine = checkNotNull(it) })
        parentTask.add(spineLoader.loadWellTask { wellSpine = checkNotNull(it) })
        parentTask.add(spineLoader.loadWoodLogTask { stumpSpine = checkNotNull(it) })
        parentTask.addOrNot(tree.load())
        parentTask.add(spineLoader.loadTreeWindTask { treeWindSpine = checkNotNull(it) })
        parentTask.add(spineLoader.loadTreeObjectsTask { treeObjectsSpine = checkNotNull(it) })
        // The snowman loads only in its week, in demo or in test. doAfterAttach places it in its
        // week or when forceSnowman is set, so forceSnowman alone, outside the week and outside
        // demo and test, finds snowmanSpine null and places nothing.
        if (isSnowmanWeek() || AppFlags.isDemo || AppFlags.isTest) {
            parentTask.add(spineLoader.loadSnowmanTask { snowmanSpine = it })
        }
        parentTask.start()
        return parentTask
    }

    override fun doDetach() {
        log("[${getInfo().id}] === VillageArena.doDetach()")
        doorController.dispose()
        ambience.detach()
        tree.hide()

        // The loaded spine objects are removed from their named actors before the container's
        // children are disposed. The next doAfterAttach places these same objects again, and
        // doDispose frees them.
        detachSpine(getContainer().getChildByName("door_spn"), doorSpine)
        detachSpine(getContainer().getChildByName("well_spn"), wellSpine)
        detachSpine(getContainer().getChildByName("stump_spn"), stumpSpine)
        detachSpine(getContainer().getChildByName("tree_wind"), treeWindSpine)
        detachSpine(getContainer().getChildByName("tree_objects"), treeObjectsSpine)

        // Once a prop actor is disposed and its slot cleared, the next getOrCreate call for it
        // builds a new one.
        stickActor?.dispose()
        stickActor = null
        sausageActor?.dispose()
        sausageActor = null
        waterPluhActor?.dispose()
        waterPluhActor = null
        waterSplashActor?.dispose()
        waterSplashActor = null

        // When the snowman was never placed, the lookup gives null and the spine's parent is null
        // as well, so the test passes. detachSpine then does nothing, because a null display is
        // not an Actor.
        val snowmanDisplay = getContainer().getChildByNameOrNullRecursive("snowman")
        if (snowmanSpine?.parent == snowmanDisplay) {
            detachSpine(snowmanDisplay, snowmanSpine)
        }

        getContainer().disposeChildren()
        // Also disposes the chicken flock and empties the actor list.
        disposeActors()

        // These removals pair with the add calls in doAfterAttach.
        getLandscape().getContext().onChange.remove(::onLandscapeContextChange)
        getLandscape().getHost().getWind().onChange.remove(::updateWind)
        getOverlays().clear()
        getOverlays().detach()
        log("[${getInfo().id}] === ~VillageArena.doDetach()")
    }

    override fun doDisappear() {
        log("VillageArena.doDisappear()")
    }

    override fun doDispose() {
        log("[${getInfo().id}] === VillageArena.doDispose()")
        // A second dispose throws here, before anything is freed.
        check(!disposed) { "VillageArena is already disposed" }

        tree.dispose()
        disposeSpine(doorSpine)
        disposeSpine(wellSpine)
        disposeSpine(stumpSpine)
        disposeSpine(treeWindSpine)
        disposeSpine(treeObjectsSpine)
        // disposeSpine skips nulls and objects that are already disposed, so a snowman that never
        // loaded needs no special case.
        disposeSpine(snowmanSpine)
        getTimer().dispose()
        // Pairs with addListener in doInit.
        AppFlags.getStaticMode().removeListener(::refresh)
        super.doDispose()

        // The id is cleared on the arena before the check. A failed consistency check throws 500
        // ms later on the main thread, after this method has destroyed the manager and returned,
        // instead of interrupting disposal.
        val managerId = getSpineManagerId()
        setSpineManagerId(0L)
        if (!SpineRuntime.getRuntime().checkConsistency(managerId)) {
            Platform.getMainThread().postDelayed({
                throw IllegalStateException("DEFERRED 500 ms. SpineManager consistency failed")
            }, 500L)
        }
        SpineRuntime.getRuntime().getFactory().destroySpineManager(managerId)
        log("[${getInfo().id}] === ~VillageArena.doDispose()")
    }

    override fun doLandscapeInfoChange(delta: LandscapeInfoDelta) {
        layout.update()
    }

    /**
     * Creates a spine manager keyed by the arena id, which doDispose destroys. The controllers are
     * registered here once, not on each attach.
     */
    override fun doInit() {
        tag = "arena"
        // The timer starts paused if the arena is paused; doPlay toggles it after that.
        getTimer().setPaused(isPaused())
        setSpineManagerId(SpineRuntime.getRuntime().getFactory().createSpineManager(getInfo().id))
        AppFlags.getStaticMode().addListener(::refresh)
        setAutoAttach(true)
        addController(storkController)
        addController(butterflyController)
        addController(dragonflyController)
        addController(bugController)
    }

    override fun getViewController(): VillageView {
        return viewController
    }

    override fun getRoutes(): Routes {
        return layout.getRoutes()
    }

    override fun doPlay(value: Boolean) {
        getTimer().setPaused(!value)
    }

    // Debug commands that start a named activity right away
    override fun doSpecialEvent(name: String?): Boolean {
        // Before the arena is ready no command runs and false is returned, the same as for an
        // unknown name. Every recognised name returns true, even when its work waits on loads.
        if (!isReady) {
            return false
        }
        when (name) {
            "snowman" -> {
                val script = SnowmanScript()
                script.setFlags(3u)
                grandpa.runAction(script)
            }

            "sunbathe" -> {
                val script = SunbatheScript()
                script.setFlags(1u)
                grandpa.runAction(script)
            }

            "horse_run" -> {
                // After the horse is placed in its zone, one of three gaits is drawn and played as
                // the only step of its script.
                horse.reset()
                horse.load {
                    horse.setZone(WeightedRandom(arrayOf(0.5f to LevelType.ROAD)).pick())
                    horse.placeInZone()
                    val script = HorseScript()
                    val gait = Randoms.pick(arrayOf("run", "trot", "canter"))
                    script.add(PlayAnimationScript(gait))
                    horse.runScript(script)
                }
            }

            "artist" -> grandpa.runAction(ArtistScript(0))
            "bucket" -> grandpa.runAction(BucketScript())
            "guitar" -> {
                val script = BenchActivityScript(1)
                script.setFlags(1u)
                grandpa.runAction(script)
            }

            "test_cat" -> {
                // Only this command checks that cat is initialized; the other commands use the
                // lateinit actors directly.
                if (::cat.isInitialized) {
                    cat.load {
                        cat.reset()
                        cat.test()
                    }
                }
            }

            "test_cow" -> cow.load { cow.test() }
            "test_dog" -> dog.load {
                dog.reset()
                dog.test()
            }

            "ufo_alien" -> ufo.load { ufo.runScript(AlienScript()) }
            "tractor" -> tractor.load {
                val script = TractorScript()
                script.setFlags(1u)
                script.setActor(tractor)
                script.setDriveThrough(true)
                script.prepare()
                tractor.runScript(script)
            }

            "test_grandma" -> grandma.load {
                grandma.reset()
                grandma.test()
            }

            "test_grandpa" -> grandpa.load {
                grandpa.reset()
                grandpa.test()
            }

            "scythe" -> grandpa.runAction(ScytheScript())
            "sleigh" -> {
                val script = SleighScript()
                script.setFlags(1u)
                grandpa.runAction(script)
            }

            "swings" -> startSwings(1u)
            "firefly" -> {
                val firefly = butterflyController.createInsect(FlyingInsect.Kind.FIREFLY)
                firefly.prepare()
                firefly.load { firefly.startScript(FlightScript()) }
            }

            "grandma_cat_play" -> startGrandmaCatPlay(1u)
            "tamburin" -> {
                val script = TamburinScript()
                script.setFlags(1u)
                grandpa.runAction(script)
            }

            "ufo_cow" -> cow.load {
                ufo.reset()
                cow.reset()
                cow.setZone(getViewController().getZoneMap().randomZone())
                cow.reveal()
                cow.setDirection(Direction.random())
                // The walk range is inflated by minus the cow's width before the cow's X is drawn
                // from it.
                val range = cow.getWalkRange()
                range.inflate(-cow.width)
                cow.setWorldX(Randoms.inRange(range))
                val script = CowScript()
                script.setActor(cow)
                script.setUfo(true)
                cow.runScript(script)
            }

            "patty_cake" -> startRenlaTec(1u)
            "dragonfly" -> {
                val dragonfly = dragonflyController.createDragonfly()
                dragonfly.load { dragonfly.startScript(DragonflyScript()) }
            }

            "pullups" -> tree.load {
                val script = PullupScript()
                script.setFlags(1u)
                grandpa.runAction(script)
            }

            "1" -> {
                log("1")
                grandma.reset()
                grandma.load {
                    val script = PersonPartScript(Knitting.Step())
                    script.setFlags(1u)
                    script.setActivityName("activity_knit")
                    grandma.runAction(script)
                }
            }

            "2" -> {
                log("2")
                cat.reset()
                cat.load {
                    val script = CatScript(cat)
                    script.setupPlay()
                    cat.runScript(script)
                }
            }

            "axe" -> grandpa.runAction(AxeScript())
            "bug" -> {
                val bug = bugController.createBug()
                bug.load { bug.startScript(BugScript()) }
            }

            "cat" -> {
                cat.reset()
                cat.startRandomActivity()
            }

            "cow" -> cow.load {
                cow.reset()
                cow.setGrazing(false)
                cow.resetPose()
                cow.setZone(getViewController().getZoneMap().randomZone())
                cow.placeInZone()
                val script = CowScript()
                // The target is the cow's X plus a 200–400 draw in its facing direction. Facing
                // with sign -1 at X 1000 with a draw of 300 gives 700.
                val walk = WalkToScript(cow.getWorldX() + Direction.sign(cow.getDirection()) * Randoms.range(200.0f, 400.0f))
                walk.setSmooth(true)
                script.addStep(walk)
                cow.runScript(script)
            }

            "cup" -> grandpa.runAction(CupScript())
            "dog" -> {
                dog.reset()
                dog.startRandomActivity()
            }

            "ski" -> grandpa.runAction(SkiScript())
            "butterfly" -> {
                val controller = butterflyController
                val butterfly = controller.createInsect(
                    if (controller.isDay()) {
                        FlyingInsect.Kind.BUTTERFLY
                    } else {
                        FlyingInsect.Kind.MOTH
                    }
                )
                butterfly.prepare()
                butterfly.load { butterfly.startScript(FlightScript()) }
            }

            "bone" -> dog.load {
                dog.reset()
                dog.reveal()
                dog.setZone(LevelType.ABOVE_ROAD)
                dog.setDirection(if (Random.nextBoolean()) 1 else 2)
                // The dog starts 40 units from the home range centre, on the side opposite its
                // facing. A centre of 500 with sign 1 gives X 460.
                dog.setWorldX(dog.getHomeRange().getCenter() - Direction.sign(dog.getDirection()) * 40.0f)
                val script = DogScript()
                val dig = DigScript()
                // One of four items is picked at random for the dig.
                dig.setItem(Randoms.pick(arrayOf("bone", "dinoSkull", "helmet", "chest")))
                script.add(dig)
                dog.runScript(script)
            }

            "book" -> {
                val script = BenchActivityScript(3)
                script.setFlags(1u)
                grandpa.runAction(script)
            }

            "cart" -> grandpa.load {
                grandpa.reset()
                horse.load {
                    horse.reset()
                    val script = HorseScript()
                    val cart = CartScript()
                    cart.setActor(horse)
                    cart.prepare()
                    cart.setFlags(1u)
                    script.add(cart) {
                        // A cart cancelled on its way (the horse reset, the landscape closed) brings no ride.
                        if (!cart.isFinished) return@add
                        val ride: GrandpaBaseScript = GrandpaScript()
                        ride.prepareCartRide()
                        grandpa.runScript(ride)
                        // The horse stands with the cart until the ride drives it away.
                        script.add(WaitForScript(ride))
                    }
                    horse.runScript(script)
                }
            }

            "clew" -> startClew(1u)
            "duck" -> grandpa.runAction(DuckScript())
            "fish" -> {
                // The "winter" season picks ice fishing; any other season id picks ordinary
                // fishing.
                val script: ActorScript = if (getLandscape().getContext().getSeason().getId() == "winter") {
                    IceFishingScript()
                } else {
                    FishingScript()
                }
                script.setFlags(1u)
                grandpa.runAction(script)
            }

            "kite" -> grandpa.runAction(KiteScript())
            "milk" -> grandma.milk()
            "mona" -> grandma.load {
                // Starts paired scripts: grandma's bench script, and grandpa's artist script with
                // a different index and flags.
                val script = MonaScript()
                script.setFlags(3u)
                grandma.runAction(script)
                val artist = ArtistScript(1)
                artist.setFlags(2u)
                grandpa.runAction(artist)
            }

            "swim" -> grandpa.runAction(SwimScript())
            "tree" -> {
                val script = TreeScript()
                script.setFlags(1u)
                grandpa.runAction(script)
            }

            "yoga" -> {
                val script = ExerciseScript(2)
                script.setFlags(1u)
                grandpa.runAction(script)
            }

            "cat_roof" -> startCatRoof(1u)
            "bench" -> {
                val script = BenchActivityScript(0)
                script.setFlags(1u)
                grandpa.runAction(script)
            }

            "horse" -> horse.load {
                horse.reset()
                horse.setZone(getViewController().getZoneMap().randomZone())
                horse.placeInZone()
                val script = HorseScript()
                val walk = WalkToScript(horse.getWorldX() + Direction.sign(horse.getDirection()) * Randoms.range(200.0f, 400.0f))
                walk.setSmooth(true)
                script.addStep(walk)
                horse.runScript(script)
            }

            "photo" -> startPhoto(1u)
            "spade" -> {
                val script = SpadeScript()
                script.setFlags(1u)
                grandpa.runAction(script)
            }

            "stork" -> storkController.getNest().load {
                storkController.getNest().start()
                storkController.getStork().startScript(StorkFlightScript(storkController))
                storkController.getSecondStork().startScript(StorkLandingScript(storkController))
            }

            "sugar" -> startSugar(1u)
            "turns" -> grandpa.runAction(TurnsScript())
            "grandma" -> {
                grandma.reset()
                grandma.startRandomActivity()
            }

            "grandpa" -> {
                grandpa.reset()
                grandpa.startRandomActivity()
            }

            "ufo_flight" -> ufo.load { ufo.runScript(UfoFlightScript()) }
            "balalayka" -> {
                val script = BenchActivityScript(2)
                script.setFlags(1u)
                grandpa.runAction(script)
            }

            "snowball" -> startSnowball(1u)
            "mushroom" -> {
                val script = MushroomScript()
                // The flags are set only in debug builds; otherwise the script runs with no flags
                // set here.
                if (AppFlags.isDebug) {
                    script.setFlags(1u)
                }
                grandpa.runAction(script)
            }

            "dog_play" -> startDogPlay(1u)
            "stork_baby" -> storkController.getStork().startScript(StorkBabyScript(true))
            "ufo_grandpa" -> grandpa.load {
                ufo.reset()
                grandpa.reset()
                grandpa.reveal()
                // Grandpa starts at the beginning of route 0, facing a random way, before the UFO
                // script runs.
                grandpa.setWorldPositionXZ(getRoutes().getRoute(0).getStart())
                grandpa.setDirection(Direction.random())
                val script = GrandpaScript()
                script.setActor(grandpa)
                script.prepareUfo()
                grandpa.runScript(script)
            }

            "cat_fight" -> startCatFight(1u)
            "workout" -> {
                // nextInt(3) picks exercise 0, 1 or 2, whereas "yoga" always uses 2.
                val script = ExerciseScript(Random.nextInt(3))
                script.setFlags(1u)
                grandpa.runAction(script)
            }

            "pig_chase" -> grandpa.runAction(PigChaseScript())
            "sausage" -> startSausage(1u)
            "grandma_yoga" -> {
                val script = GrandmaYogaScript()
                script.setFlags(1u)
                grandma.runAction(script)
            }

            "test_horse" -> horse.load { horse.test() }
            "skating" -> {
                val script = SkatingScript()
                script.setFlags(1u)
                grandpa.runAction(script)
            }

            else -> return false
        }
        return true
    }

    override fun doAfterAttach() {
        log("[${getInfo().id}] === VillageArena.doAfterAttach()")
        // The order here matters. The layout is updated before the view controller attaches and
        // before props are placed at nav-graph locations. createActors must run before loadAssets
        // and startRandomActivities, which use the lateinit actors. updateWind comes last because
        // it uses treeWind, which is set just above it.
        ActorSupport.install(getContainer())
        layout.update()
        getViewController().attach(getVillageLandscape())

        treeWindAnimation = ""
        getLandscape().getContext().onChange.add(::onLandscapeContextChange)
        getLandscape().getHost().getWind().onChange.add(::updateWind)
        getLandscape().getHost().getModel().getWeather().onChange.add(::onWeatherChange)

        // Attach requires doLoad's door task to have succeeded; a null door object throws here.
        val doorSrc = checkNotNull(doorSpine)
        doorController = DoorController(doorSrc, getHost())
        benchController = BenchController(getHost())
        ambience.attach()

        tree.show()
        createActors()
        loadAssets()

        startRandomActivities()

        // Every attach places the same loaded objects, which doDetach took out of the previous
        // attach's actors.
        well = spineLoader.placeWell(checkNotNull(wellSpine))
        spineLoader.placeStump(checkNotNull(stumpSpine))
        treeWind = spineLoader.placeTreeWind(checkNotNull(treeWindSpine))
        treeObjects = spineLoader.placeTreeObjects(checkNotNull(treeObjectsSpine))
        if (isSnowmanWeek() || forceSnowman) {
            spineLoader.placeSnowman(snowmanSpine)
        }

        updateWind(null)
        if (AppFlags.isDebug) {
            debugAttach()
        }
        log("[${getInfo().id}] === ~VillageArena.doAfterAttach()")
    }

    override fun doAppear() {
        log("VillageArena.doAppear()")
        // Actors reset only when a last-visible time is set and the gap exceeds RESET_TIMEOUT_MS.
        // After 6 minutes hidden in a non-debug build, 360000 ms is more than 300000 ms, so the
        // door closes, the actors reset and random activities restart; a 4-minute gap leaves
        // everything running.
        if (!TimeUtil.isUnset(getLandscape().getLastVisibleTime())) {
            if (Platform.currentTimeMs() - getLandscape().getLastVisibleTime() > RESET_TIMEOUT_MS) {
                if (doorController.isOpen()) {
                    doorController.close()
                }
                resetActors()
                startRandomActivities()
            }
        }
    }

    // The snowman stays for a week after it was built
    private fun isSnowmanWeek(): Boolean {
        // The difference is in milliseconds, and 604800000 is 7 × 24 × 3600 × 1000. A clock
        // earlier than the stored stamp gives a negative difference, which also passes.
        val timestamp = getHost().getModel().clock.getTime()
        val initialTimestamp = getLandscape().getPreferences().getTimestamp("snowman_build_timestamp")
        return timestamp - initialTimestamp <= 604800000L
    }

    private fun onLandscapeContextChange(event: DeltaEvent) {
        val delta = event.delta as LandscapeContextDelta
        // The chickens update only on a full change or a season change.
        if (delta.all || delta.season) {
            chickenFlock.update()
        }
    }

    // Bends the tree with the wind and plays the seasonal storm animation on strong wind
    private fun updateWind(event: DeltaEvent?) {
        val sign = sign(getLandscape().getContext().getWindSpeed())
        val windSpeed = abs(getLandscape().getContext().getWindSpeed())
        // The strength v grows with the square of the speed and is clamped to 0–1. Speed 15 gives
        // 0.6125 × 225 / 137.8125 = 1.0, speed 10 gives about 0.44, and speed 5 gives about 0.11.
        val v = min(max(0.6125f * (windSpeed * windSpeed) / 137.8125f, 0.0f), 1.0f)
        val windSpineAnimationState = tree.getSpineObject().getState()
        // Nothing happens until track 1 of the tree's spine has an entry. Its alpha is set to
        // -sign × v, so wind +10 gives about -0.44.
        val windTrackEntry = windSpineAnimationState.getCurrent(1)
        if (windTrackEntry != null) {
            windTrackEntry.setAlpha(-sign * v)
            val windWoodSpine = treeWindSpine
            if (windWoodSpine != null) {
                val animationState = windWoodSpine.getState()
                if (animationState != null) {
                    // Direction 1 is used for positive wind and 2 for zero or negative wind.
                    treeWind.setDirection(if (sign > 0.0f) 1 else 2)
                    var trackEntry: SpineTrackEntry? = animationState.getCurrent(0)
                    val season = getLandscape().getContext().info.season.getId()
                    var animationName: String? = null
                    // Storm animations need v above 0.2. Winter, spring and autumn each have three
                    // levels (below 0.333, below 0.666, and above), and any other season gets
                    // none. For example, v 0.44 in autumn gives autumn_storm_leaf2.
                    if (v > 0.2f) {
                        animationName = when (season) {
                            "winter" -> if (v < 0.333f) "winter_storm_snow" else if (v < 0.666f) "winter_storm_snow2" else "winter_storm_snow3"
                            "spring" -> if (v < 0.333f) "spring_storm_flower" else if (v < 0.666f) "spring_storm_flower2" else "spring_storm_flower3"
                            "autumn" -> if (v < 0.333f) "autumn_storm_leaf" else if (v < 0.666f) "autumn_storm_leaf2" else "autumn_storm_leaf3"
                            else -> null
                        }
                    }
                    if (animationName == null) {
                        // Without a storm, the current entry stops looping, so it plays to the end
                        // of its cycle instead of being cut off.
                        trackEntry?.setLoop(false)
                    } else if (treeWindAnimation != animationName) {
                        treeWindAnimation = animationName
                        trackEntry = treeWind.setAnimation(0, treeWindAnimation, true)
                    }
                    // The time scale is applied to whichever entry is current, new or not, so it
                    // follows every wind change.
                    trackEntry?.setTimeScale(MathUtil.normalize(v, 0.2f, 1.0f) * 1.2f + 0.35f)
                }
            }
        }
    }

    private fun onWeatherChange(event: Any?) {
        // The has check keeps repeated rain events from adding the overlay twice; any weather
        // without rain removes it.
        if (getHost().getModel().getWeather().current.precipitation.isRain()) {
            if (!getOverlays().has("rain")) {
                getOverlays().add(Overlays.Entry("rain", null), 8000)
            }
            return
        }
        getOverlays().remove("rain")
    }

    /**
     * Takes the spine object out of the actor that shows it and leaves the actor an empty content.
     */
    private fun detachSpine(pixi: DisplayObject?, oldSpine: SpineObject?) {
        val childActor = pixi as? Actor
        if (childActor != null && !childActor.isDisposed() && oldSpine != null) {
            childActor.removeChild(oldSpine)
            childActor.content = DisplayObject()
        }
    }

    private fun disposeSpine(spine: SpineObject?) {
        // Null and already disposed objects are skipped, so this can run on fields whose load
        // never finished.
        if (spine != null) {
            if (!spine.isDisposed()) {
                spine.dispose()
            }
        }
    }

    fun setActorTrace(actor: SpineActor, enabled: Boolean) {
        // This parses as (trace != null) == enabled, so it returns when the trace is already in the
        // requested state. The removal branch therefore always finds a trace.
        if (actor.getTrace() != null == enabled) {
            return
        }
        if (enabled) {
            val traceRect = LineTrace(getLandscape().getProjector(), getContainer())
            // The channels 0.0, 1.0 and 0.2 become 0, 255 and 51, which is 0x00FF33.
            traceRect.setColor((min((0.0f * 255f).toInt(), 255) shl 16) or (min((1.0f * 255f).toInt(), 255) shl 8) or min((0.2f * 255f).toInt(), 255))
            traceRect.setAlpha(1.0f)
            traceRect.setThickness(2.0f)
            traceRect.setName(actor.getName() + "_trace")
            getContainer().addChild(traceRect)
            actor.setTrace(traceRect)
        } else {
            getContainer().removeChild(actor.getTrace() ?: throw IllegalStateException("Required value was null."))
        }
    }

    /**
     * Waits for grandpa and the dog to load, then sets up the stick interaction. The low bit of
     * repeat picks the dog's role. When it is set (1u, 3u), the dog joins with its interaction
     * part and a start script. When it is clear (0u, 2u), the dog sits 200 units out and waits,
     * and its finish check throws if the activity is gone by then. Grandpa's activity ends when
     * his script finishes.
     */
    private fun startDogPlay(repeat: UInt) {
        grandpa.load {
            dog.load {
                grandpa.reset()
                dog.reset()
                val zone = LevelType.ABOVE_ROAD
                dog.setZone(zone)
                val interaction = StickInteraction(grandpa, dog)
                interaction.prepare()
                grandpa.startActivity("play_dog_stick")
                grandpa.setInteraction(interaction)
                // Faces opposite to the interaction; the clear-bit branch then sets the dog to the
                // interaction's own direction.
                dog.setDirection(Direction.flip(interaction.getDirection()))
                if ((repeat and 1u) != 0u) {
                    dog.startActivity("play_dog_stick")
                    dog.reveal()
                    val script = DogScript()
                    script.setFlags(repeat)
                    script.add(AnimalPartScript(interaction.DogPart()))
                    script.add(StickDogStartScript(repeat, this@VillageArena, "play_dog_stick"))
                    dog.runScript(script)
                } else {
                    dog.setZone(zone)
                    dog.setDirection(interaction.getDirection())
                    // With the interaction at X 600 and a sign of 1, the dog is placed at 800.
                    dog.setWorldX(interaction.getWorldX() + Direction.sign(interaction.getDirection()) * 200.0f)
                    val script = DogScript(dog)
                    script.setStartPose(Pose.SIT)
                    script.setOnFinish { check(dog.isActivityActive("play_dog_stick")) }
                    dog.runScript(script)
                }
                // The interaction starts after the dog's script is running and before grandpa's
                // script.
                interaction.start()
                val grandpaScript = GrandpaScript()
                grandpaScript.setActor(grandpa)
                val part = PersonPartScript(interaction.GrandpaPart())
                part.setFlags(repeat)
                grandpaScript.add(part)
                grandpa.runScript(grandpaScript) { grandpa.finishActivity() }
            }
        }
    }

    /**
     * Both people load, reset and run exclusive parts of one interaction, under the interaction's
     * name. Grandma's part runs as an action and grandpa's inside a GrandpaScript, and both get
     * repeat unchanged.
     */
    fun startRenlaTec(repeat: UInt = 0u) {
        grandpa.load {
            grandma.load {
                grandpa.reset()
                grandma.reset()
                val interaction = PattyCake(grandpa, grandma)
                interaction.prepare()
                grandpa.startActivity(interaction.getName())
                grandpa.setInteraction(interaction)
                val grandmaPart = PersonPartScript(interaction.GrandmaPart())
                grandmaPart.setActivityName(interaction.getName())
                grandmaPart.setFlags(repeat)
                grandmaPart.setExclusive(true)
                grandma.runAction(grandmaPart)
                val grandpaScript = GrandpaScript()
                grandpaScript.setActor(grandpa)
                val grandpaPart = PersonPartScript(interaction.GrandpaPart())
                grandpaPart.setActivityName(interaction.getName())
                grandpaPart.setFlags(repeat)
                grandpaPart.setExclusive(true)
                grandpaScript.addPart(grandpaPart)
                grandpa.runScript(grandpaScript)
            }
        }
    }

    private fun startSugar(repeat: UInt) {
        grandpa.load {
            dog.load {
                grandpa.reset()
                dog.reset()
                dog.setZone(LevelType.ABOVE_ROAD)
                // Uses the same dog_eats_sausage activity id and grandpa script pattern as
                // startSausage.
                val interaction: FeedingInteraction = SugarInteraction(grandpa, dog)
                interaction.prepare()
                grandpa.startActivity("dog_eats_sausage")
                grandpa.setInteraction(interaction)
                dog.setDirection(Direction.flip(interaction.getDirection()))
                // With an odd repeat the dog joins with its part and a start script. With an even
                // one it waits, and its finish check throws if the activity is no longer active.
                if ((repeat and 1u) != 0u) {
                    dog.reveal()
                    dog.startActivity("dog_eats_sausage")
                    val script = DogScript()
                    script.add(AnimalPartScript(interaction.DogPart()))
                    script.add(SugarDogStartScript(repeat, this@VillageArena, "dog_eats_sausage"))
                    dog.runScript(script)
                } else {
                    val script = DogScript(dog)
                    script.startWait()
                    script.setOnFinish { check(dog.isActivityActive("dog_eats_sausage")) }
                    dog.runScript(script)
                }
                val grandpaScript = GrandpaScript()
                grandpaScript.setActor(grandpa)
                val part = PersonPartScript(interaction.GrandpaPart())
                part.setFlags(repeat)
                grandpaScript.add(part)
                grandpa.runScript(grandpaScript) { grandpa.finishActivity() }
            }
        }
    }

    /**
     * The cat faces direction 2 in the bench zone and starts its clew script before grandma starts
     * her side with the same repeat.
     */
    private fun startClew(repeat: UInt) {
        grandma.load {
            cat.load {
                grandma.reset()
                cat.reset()
                cat.setDirection(2)
                cat.setZone(LevelType.BENCH)
                val script = CatScript(cat)
                script.setFlags(repeat)
                script.setupClew()
                cat.runScript(script)
                grandma.startClew(repeat)
            }
        }
    }

    fun startPhoto(repeat: UInt = 0u) {
        grandpa.load {
            grandma.load {
                grandpa.reset()
                grandma.reset()
                val interaction = PhotoInteraction(grandpa, grandma)
                interaction.prepare()
                grandpa.startActivity(interaction.getName())
                grandpa.setInteraction(interaction)
                val grandmaPart = PersonPartScript(interaction.GrandmaPart())
                grandmaPart.setActivityName(interaction.getName())
                grandmaPart.setFlags(repeat)
                grandmaPart.setExclusive(true)
                grandma.runAction(grandmaPart)
                val grandpaScript = GrandpaScript()
                grandpaScript.setActor(grandpa)
                val grandpaPart = PersonPartScript(interaction.GrandpaPart())
                grandpaPart.setActivityName(interaction.getName())
                grandpaPart.setFlags(repeat)
                grandpaPart.setExclusive(true)
                grandpaScript.add(grandpaPart)
                grandpa.runScript(grandpaScript)
            }
        }
    }

    /**
     * Follows startPhoto's pattern, except that only grandma is reset before the interaction is
     * prepared.
     */
    fun startSnowball(repeat: UInt = 0u) {
        grandpa.load {
            grandma.load {
                grandma.reset()
                val interaction = SnowballFight(grandpa, grandma)
                interaction.prepare()
                grandpa.startActivity(interaction.getName())
                grandpa.setInteraction(interaction)
                val grandmaPart = PersonPartScript(interaction.GrandmaPart())
                grandmaPart.setActivityName(interaction.getName())
                grandmaPart.setFlags(repeat)
                grandmaPart.setExclusive(true)
                grandma.runAction(grandmaPart)
                val grandpaScript = GrandpaScript()
                grandpaScript.setActor(grandpa)
                val grandpaPart = PersonPartScript(interaction.GrandpaPart())
                grandpaPart.setActivityName(interaction.getName())
                grandpaPart.setFlags(repeat)
                grandpaPart.setExclusive(true)
                grandpaScript.add(grandpaPart)
                grandpa.runScript(grandpaScript)
            }
        }
    }

    /**
     * Waits for the tree as well as both people. Unlike startPhoto, grandma's part runs inside a
     * GrandmaScript, and grandpa's activity ends when his script finishes.
     */
    fun startSwings(repeat: UInt = 0u) {
        tree.load {
            grandpa.load {
                grandma.load {
                    grandpa.reset()
                    grandma.reset()
                    val interaction = SwingInteraction(grandpa, grandma)
                    grandpa.startActivity(interaction.getName())
                    grandpa.setInteraction(interaction)
                    val grandmaScript = GrandmaScript()
                    grandmaScript.setActor(grandma)
                    val grandmaPart = PersonPartScript(interaction.GrandmaPart())
                    grandmaPart.setActivityName(interaction.getName())
                    grandmaPart.setFlags(repeat)
                    grandmaPart.setExclusive(true)
                    grandmaScript.add(grandmaPart)
                    grandma.runScript(grandmaScript)
                    val grandpaScript = GrandpaScript()
                    grandpaScript.setActor(grandpa)
                    val grandpaPart = PersonPartScript(interaction.GrandpaPart())
                    grandpaPart.setActivityName(interaction.getName())
                    grandpaPart.setFlags(repeat)
                    grandpaPart.setExclusive(true)
                    grandpaScript.addPart(grandpaPart)
                    grandpa.runScript(grandpaScript) { grandpa.finishActivity() }
                }
            }
        }
    }

    /**
     * Each actor is added to the container, to actors and to its lateinit field. The second Cat is
     * named "cat2" and marked secondary. The chicken flock stays outside the list, and reset and
     * dispose handle it on its own.
     */
    private fun createActors() {
        chickenFlock = ChickenFlock(this)
        val grandpa = Grandpa(this)
        getContainer().addChild(grandpa)
        actors.add(grandpa)
        this.grandpa = grandpa
        val grandma = Grandma(this)
        getContainer().addChild(grandma)
        actors.add(grandma)
        this.grandma = grandma
        val dog = Dog(this)
        getContainer().addChild(dog)
        actors.add(dog)
        this.dog = dog
        val cat = Cat(this)
        getContainer().addChild(cat)
        actors.add(cat)
        this.cat = cat
        val horse = Horse(this)
        getContainer().addChild(horse)
        actors.add(horse)
        this.horse = horse
        val cow = Cow(this)
        getContainer().addChild(cow)
        actors.add(cow)
        this.cow = cow
        val pig = Pig(this)
        getContainer().addChild(pig)
        actors.add(pig)
        this.pig = pig
        val tractor = Tractor(this)
        getContainer().addChild(tractor)
        actors.add(tractor)
        this.tractor = tractor
        val ufo = Ufo(this)
        getContainer().addChild(ufo)
        actors.add(ufo)
        this.ufo = ufo
        val cat2 = Cat(this)
        cat2.setName("cat2")
        cat2.setSecondary(true)
        getContainer().addChild(cat2)
        actors.add(cat2)
        this.cat2 = cat2
    }

    private fun debugAttach() {
    }

    private fun resetActors() {
        // Resets the flock first, then each listed actor in creation order.
        chickenFlock.reset()
        for (r in actors) r.reset()
    }

    private fun disposeActors() {
        chickenFlock.dispose()
        for (r in actors) {
            if (!r.isDisposed()) {
                r.dispose()
            }
        }
        // A rebuild (refresh(true)) or a new attach fills the list again.
        actors.clear()
    }

    /**
     * Starts all the listed loads together and returns the started composite. The butterfly is
     * handed to its controller only after it loads.
     */
    fun loadAssets(): Task {
        val assetsTask = CompositeTask()
        assetsTask.addOrNot(storkController.load())
        assetsTask.addOrNot(grandpa.load())
        assetsTask.addOrNot(grandma.load())
        assetsTask.addOrNot(chickenFlock.load())
        assetsTask.addOrNot(cat.load())
        assetsTask.addOrNot(dog.load())
        assetsTask.addOrNot(cow.load())
        assetsTask.addOrNot(horse.load())
        assetsTask.addOrNot(ufo.load())
        val butterfly = butterflyController.createInsect(FlyingInsect.Kind.BUTTERFLY)
        assetsTask.addOrNot(butterfly.load { butterflyController.addInsect(butterfly) })
        assetsTask.start()
        return assetsTask
    }

    private fun startRandomActivities() {
        // Random activities never start in static mode, test or demo.
        if (!AppFlags.getStaticMode().getValue() && !AppFlags.isTest && !AppFlags.isDemo) {
            chickenFlock.startRandomActivity()
            grandpa.startRandomActivity()
            grandma.startRandomActivity()
            dog.startRandomActivity()
            cat.startRandomActivity()
            cow.startRandomActivity()
            horse.startRandomActivity()
            tractor.startRandomActivity()
            ufo.startRandomActivity()
        }
    }

    /**
     * Waits for both cats and resets both, but only the first cat is placed (at its zone's centre,
     * facing a random way) and given the fight script.
     */
    private fun startCatFight(repeat: UInt) {
        cat.load {
            cat2.load {
                cat.reset()
                cat2.reset()
                cat.setZone(LevelType.ABOVE_ROAD)
                cat.setDirection(if (Random.nextBoolean()) 1 else 2)
                cat.setWorldX(cat.getZoneRange().getCenter())
                val script = CatScript(cat)
                script.setupFight()
                script.setFlags(repeat)
                cat.runScript(script)
            }
        }
    }

    private fun startGrandmaCatPlay(repeat: UInt) {
        grandma.load {
            cat.load {
                grandma.reset()
                cat.reset()
                val interaction = GrandmaCatPlay(grandma, cat)
                grandma.startActivity(interaction.getName())
                grandma.setInteraction(interaction)
                // Only exactly 1u takes this branch. 3u, though odd, goes to the else branch,
                // unlike the bit tests in the dog scenes.
                if (repeat == 1u) {
                    grandma.reveal()
                    grandma.resetPose()
                    cat.reveal()
                    val script = CatScript()
                    script.setActivityName(interaction.getName())
                    script.setFlags(repeat)
                    val part = AnimalPartScript(interaction.CatPart())
                    part.setFlags(repeat)
                    script.add(part)
                    cat.runScript(script)
                } else if (!cat.isActivityActive("cat_play_grandma")) {
                    cat.getScript()?.cancel()
                    cat.finishActivity()
                    cat.setDirection(2)
                    cat.setZone(LevelType.TREE)
                    val script = CatScript(cat)
                    script.startWait()
                    cat.runScript(script)
                    if (!cat.isActivityActive("cat_play_grandma")) {
                        throw IllegalStateException("cat is not allowed to play")
                    }
                }
                val grandmaPart = PersonPartScript(interaction.GrandmaPart())
                grandmaPart.setActivityName(interaction.getName())
                grandmaPart.setFlags(repeat)
                grandma.runAction(grandmaPart)
            }
        }
    }

    private fun startCatRoof(repeat: UInt) {
        // The script is built now but started only once the cat has loaded.
        val script = CatScript(cat)
        script.setFlags(repeat)
        val part = CreatureStepScript(RoofClimb.Step())
        part.setFlags(repeat)
        script.add(part)
        cat.load { cat.startScript(script) }
    }

    private fun startSausage(repeat: UInt) {
        grandpa.load {
            dog.load {
                grandpa.reset()
                dog.reset()
                dog.setZone(LevelType.ABOVE_ROAD)
                val interaction: FeedingInteraction = SausageInteraction(grandpa, dog)
                interaction.prepare()
                grandpa.startActivity("dog_eats_sausage")
                grandpa.setInteraction(interaction)
                // With an odd repeat the dog stands, joins, and finishes its activity when its
                // start script ends. With an even one it stands in the interaction's zone, facing
                // opposite, and waits.
                if ((repeat and 1u) != 0u) {
                    dog.setPose(Pose.STAND)
                    dog.startActivity("dog_eats_sausage")
                    dog.reveal()
                    val script = DogScript()
                    script.add(AnimalPartScript(interaction.DogPart()))
                    script.add(SausageDogStartScript(repeat, this@VillageArena, "dog_eats_sausage")) { dog.finishActivity() }
                    dog.runScript(script)
                } else {
                    dog.setPose(Pose.STAND)
                    dog.setDirection(Direction.flip(interaction.getDirection()))
                    dog.setZone(interaction.getZone())
                    val script = DogScript(dog)
                    script.startWait()
                    script.setOnFinish { check(dog.isActivityActive("dog_eats_sausage")) }
                    dog.runScript(script)
                }
                val grandpaScript = GrandpaScript()
                grandpaScript.setActor(grandpa)
                val part = PersonPartScript(interaction.GrandpaPart())
                part.setFlags(repeat)
                grandpaScript.add(part)
                grandpa.runScript(grandpaScript) { grandpa.finishActivity() }
            }
        }
    }

    fun getVillageLandscape(): VillageLandscape {
        // Throws ClassCastException if the landscape is not a VillageLandscape.
        return getLandscape() as VillageLandscape
    }

    companion object {
        /**
         * Shared by every arena and read only in doAfterAttach.
         */
        private var forceSnowman = false
        /**
         * 5 s in debug builds and 5 minutes otherwise; doAppear compares the time spent hidden
         * against it.
         */
        private val RESET_TIMEOUT_MS = if (AppFlags.isDebug) 5000L else 300000L

        fun setForceSnowman(enabled: Boolean) {
            forceSnowman = enabled
        }
    }

    private inner class ActorWaitTaskOne(
        timeoutMs: Int,
        private val activityId: String,
    ) : ActorScript() {
        init {
            setTimeoutMs(timeoutMs)
        }

        override fun doTick() {
            if (!grandpa.isActivityActive(activityId)) {
                finish()
            }
        }

        override fun doFinish() {
            benchController.stop()
        }
    }

    private inner class ActorWaitTaskTwo(
        timeoutMs: Int,
        private val activityId: String,
    ) : ActorScript() {
        init {
            setTimeoutMs(timeoutMs)
        }

        override fun doTick() {
            if (!grandpa.isActivityActive(activityId)) {
                finish()
            }
        }

        override fun doFinish() {
            benchController.stop()
        }
    }

    private inner class ActorWaitTaskThree(
        timeoutMs: Int,
        private val activityId: String,
    ) : ActorScript() {
        init {
            setTimeoutMs(timeoutMs)
        }

        override fun doTick() {
            if (!grandpa.isActivityActive(activityId)) {
                finish()
            }
        }

        override fun doFinish() {
            benchController.stop()
        }
    }

    /** The bus the villagers' scripts post their named events to. */
    val eventBus = app.core.EventBus()

    /** The village's walking levels, front to back. */
    val root = SpineTimeline()

    /** The registry of the walking levels: [root]. */
    fun getLevelRegistry(): SpineTimeline {
        return root
    }

    /** True once the arena has been disposed. */
    val isDisposed: Boolean
        get() = disposed

    /** The container the arena's actors, props and overlays live in. */
    fun getContentContainer(): Container {
        return getContainer()
    }

    fun getNavGraph(): NavGraph {
        return layout.getNavGraph()
    }

    /** The named places of the village: the nav graph's nodes, by id. */
    fun getLocations(): NavGraph {
        // Returns the same object as getNavGraph(); PropFactory looks up prop positions in it by
        // location id.
        return layout.getNavGraph()
    }

    /**
     * The colour of the ground shadows (ARGB): black, 0.4 opaque in full daylight and fading with
     * the light of the landscape context.
     */
    fun getShadowColor(): Int {
        // The alpha is 0.4 × the transform's first entry × 255, clamped to 0–255, and sits in the
        // top byte with zero RGB. A first entry of 1 gives 102 (0x66000000), and 0.5 gives 51.
        val light = createColorTransform()
        getLandscape().getContext().applyColorTransform(light, 0f)
        val alpha = (0.4f * light[0] * 255f).toInt().coerceIn(0, 255)
        return alpha shl 24
    }

    // The prop slots PropFactory caches its actors in. Every prop it creates is a SpineActor.

    @JvmName("getSausageActorFn")
    fun getSausageActor(): SpineActor? {
        return sausageActor
    }

    /**
     * The JvmName renames keep these functions from clashing on the JVM with the accessors
     * generated for the public properties of the same names.
     */
    @JvmName("setSausageActorFn")
    fun setSausageActor(actor: SpineLandscapeActor?) {
        // A null argument stays null; a non-null one must be a SpineActor, or the cast throws.
        sausageActor = actor as SpineActor?
    }

    @JvmName("getStickActorFn")
    fun getStickActor(): SpineActor? {
        return stickActor
    }

    @JvmName("setStickActorFn")
    fun setStickActor(actor: SpineLandscapeActor?) {
        stickActor = actor as SpineActor?
    }

    @JvmName("getBucketActorFn")
    fun getBucketActor(): SpineActor? {
        return bucketActor
    }

    @JvmName("setBucketActorFn")
    fun setBucketActor(actor: SpineLandscapeActor?) {
        bucketActor = actor as SpineActor?
    }

    @JvmName("getWaterPluhActorFn")
    fun getWaterPluhActor(): SpineActor? {
        return waterPluhActor
    }

    @JvmName("setWaterPluhActorFn")
    fun setWaterPluhActor(actor: SpineLandscapeActor?) {
        waterPluhActor = actor as SpineActor?
    }

    @JvmName("getWaterSplashActorFn")
    fun getWaterSplashActor(): SpineActor? {
        return waterSplashActor
    }

    @JvmName("setWaterSplashActorFn")
    fun setWaterSplashActor(actor: SpineLandscapeActor?) {
        waterSplashActor = actor as SpineActor?
    }
}
