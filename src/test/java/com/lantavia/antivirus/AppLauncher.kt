package com.lantavia.antivirus

import android.app.Activity
import android.app.ActivityThread
import android.app.Dialog
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.bd.android.connect.login.ConnectSignIn
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.joda.time.DateTimeUtils
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.time.Duration

/**
 * Starts the app under Robolectric and plays the host's part: it reads steps, one per line or
 * separated by ';', from -Dsteps or from the file named by -Dsteps.file, and prints the screen
 * after each. Steps:
 *   launch [extra=value ...]       start MainActivity from the launcher (with string extras)
 *   intent ACTION [extra=value ...] start the activity that handles ACTION
 *   click id:NAME[#N] | click text:TEXT   (#N: the Nth shown view of that id, e.g. a list's row)
 *   type id:NAME TEXT
 *   back
 *   broadcast ACTION [extra=value ...]
 *   work [TAG]                     run the WorkManager work that is due now and let it finish
 *                                  (or, with TAG, that work now, e.g. app.sync.SyncScheduler$SyncWorker or
 *                                  periodic_com.lantavia.connect.daily.ping)
 *   service ACTION [extra=value ...] start the app's service for ACTION (e.g. a push:
 *                                  com.google.firebase.MESSAGING_EVENT content={...}, or a new push
 *                                  token: com.google.firebase.messaging.NEW_TOKEN token=T2)
 *   login EMAIL                    sign in to the account (sign-in stand-in)
 *   remoteconfig KEY VALUE         publish a remote-config value (Remote Config stand-in)
 *   advance DURATION               move the clock on (ISO-8601, e.g. PT10S, P1D)
 *   wait DURATION                  let real time pass (the app's background threads run meanwhile)
 *   file PATH TEXT                 put a file (PATH relative to the device's storage)
 *   install PACKAGE TEXT           install an app whose APK holds TEXT
 *   uninstall PACKAGE              remove an installed app (the system's PACKAGE_REMOVED)
 *   offline | online               the device loses or gets back its network (CONNECTIVITY_CHANGE)
 *   wifi on|off                    the device joins or leaves a Wi-Fi network (unmetered; else mobile data)
 *   charger on|off                 plug the charger in or out
 *   answer CODE [extra=value ...]  the screen started for a result (another app's or the system's, e.g.
 *                                  all-files access or Play's update flow) returns CODE (-1 OK, 0 canceled)
 *   update METHOD [NUMBER]         call Play's update service stand-in (FakeAppUpdateManager), e.g.
 *                                  update setUpdateAvailable 2; update downloadStarts; update isInstallSplashScreenVisible
 *   tasks                          print the scheduled work
 *   mount                          mount the storage (the system's MEDIA_MOUNTED)
 *   open CLASS [extra=value ...]   start an activity of the app by its class name
 *   fileaccess on|off | browser    grant or take back all-files access; install a web browser
 *   texts | notifications | services
 *   broadcasts                     the broadcasts the app sent since the last such step
 *   screenshot FILE.png
 *   server start | stop | show     the cloud stand-in server (started before the steps)
 *   server refuse NAME             its next telemetry reply lists the next event NAME as refused
 *   referrer TEXT                  the store holds this install referrer (clicked 2 min, install begun
 *                                  1 min before the start) from before the app starts, wherever the step stands
 *   notify off|on                  the device has not allowed the app's notifications yet (a new device:
 *                                  the app asks, answer -1 allows, 0 refuses), or allows them (the default)
 *   cloud rpc SERVICE METHOD [key=value ...] | token EMAIL | refresh | upload PATH
 * Run: mvn -q test -Dtest=AppLauncher -Dsteps='launch; texts'
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AppLauncher.Device::class, shadows = [ShadowAppUpdateManagerFactory::class])
class AppLauncher {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private var broadcastsShown = 0
    private var online = true
    private var wifi = false

    @Test
    fun run() {
        TestDevice.setUp(app)
        // The device allows the app's notifications, as it allows all-files access.
        shadowOf(app as android.app.Application).grantPermissions(POST_NOTIFICATIONS)
        CloudSteps.perform(app, listOf("server", "start"))
        for (step in steps()) {
            println("> $step")
            perform(step.split(' '))
            settle()
            println(screen())
        }
    }

    private fun perform(words: List<String>) {
        val rest = words.drop(1)
        when (words[0]) {
            "launch" -> start(withExtras(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, rest))
            "intent" -> start(withExtras(Intent(rest[0]).setPackage(app.packageName), rest.drop(1)))
            "click" -> rest.joinToString(" ").let { find(it)?.let { view -> clickable(view).performClick() } ?: println("no view $it on the screen") }
            "type" -> (find(rest[0]) as EditText?)?.setText(rest.drop(1).joinToString(" ")) ?: println("no view ${rest[0]} on the screen")
            "back" -> top()?.onBackPressed()
            "broadcast" -> app.sendBroadcast(withExtras(Intent(rest[0]).setPackage(app.packageName), rest.drop(1)))
            "work" -> (if (rest.isEmpty()) TestDevice.runDueWork(app) else TestDevice.runWork(app, rest[0])).also { TestDevice.finishWork(app) }
            "service" -> withExtras(Intent(rest[0]).setPackage(app.packageName), rest.drop(1)).let { intent ->
                @Suppress("UNCHECKED_CAST")
                // FCM hands a new token (NEW_TOKEN) to the service declared for its messages.
                val type = Class.forName((app.packageManager.resolveService(intent, 0) ?: app.packageManager.resolveService(
                    Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0))!!.serviceInfo.name) as Class<Service>
                Robolectric.buildService(type, intent).create().startCommand(0, 1)
            }
            "login" -> println(if (ConnectSignIn.signIn(rest[0])) "signed in as ${rest[0]}" else "sign-in failed")
            "remoteconfig" -> FirebaseRemoteConfig.getInstance().setRemoteValue(rest[0], rest.drop(1).joinToString(" "))
            "advance" -> Duration.parse(rest[0]).let {
                shadowOf(Looper.getMainLooper()).idleFor(it)
                DateTimeUtils.setCurrentMillisOffset(DateTimeUtils.currentTimeMillis() - System.currentTimeMillis() + it.toMillis())
            }
            "wait" -> Thread.sleep(Duration.parse(rest[0]).toMillis())
            "file" -> TestDevice.putFile(rest[0], rest.drop(1).joinToString(" "))
            "install" -> TestDevice.install(app, rest[0], rest.drop(1).joinToString(" "))
            "uninstall" -> TestDevice.uninstall(app, rest[0])
            "offline", "online" -> { online = words[0] == "online"; TestDevice.changeNetwork(app, online, wifi) }
            "wifi" -> { wifi = rest[0] == "on"; TestDevice.changeNetwork(app, online, wifi) }
            "charger" -> TestDevice.charger(app, rest[0] == "on")
            "answer" -> waiting.lastOrNull { it.screen == null }
                ?.let { answer(it, rest[0].toInt(), if (rest.size > 1) withExtras(Intent(), rest.drop(1)) else null) }
                ?: println("no screen waits for an answer")
            "update" -> ShadowAppUpdateManagerFactory.fake().let { fake ->
                val method = fake.javaClass.methods.first { it.name == rest[0] && it.parameterCount == rest.size - 1 }
                method.invoke(fake, *rest.drop(1).map { if (method.parameterTypes[0] == Long::class.java) it.toLong() else it.toInt() }.toTypedArray())
                    ?.let { println("update: ${rest[0]} = $it") }
            }
            "tasks" -> WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
                .forEach { println("task: ${it.tags.sorted().joinToString { tag -> tag.substringAfterLast('.') }} in ${(it.nextScheduleTimeMillis - System.currentTimeMillis()) / 1000} s") }
            "mount" -> TestDevice.mount(app)
            "open" -> start(withExtras(Intent().setClassName(app, rest[0]), rest.drop(1)))
            "fileaccess" -> TestDevice.setFileAccess(app, rest[0] == "on")
            "browser" -> TestDevice.installBrowser(app)
            "server", "cloud" -> CloudSteps.perform(app, words)
            "referrer" -> Unit
            "notify" -> shadowOf(app as android.app.Application).let { if (rest[0] == "on") it.grantPermissions(POST_NOTIFICATIONS) else it.denyPermissions(POST_NOTIFICATIONS) }
            "texts" -> Unit
            "services" -> services.values.forEach { println("service: ${it.get().javaClass.simpleName} foreground ${shadowOf(it.get()).lastForegroundNotificationId}") }
            "notifications" -> (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .let { shadowOf(it).allNotifications }
                .forEach { println("notification: ${it.extras.getCharSequence("android.title")} | ${it.extras.getCharSequence("android.text")}") }
            "broadcasts" -> shadowOf(app as android.app.Application).broadcastIntents.drop(broadcastsShown)
                .also { broadcastsShown += it.size }
                .forEach { println("broadcast: ${it.action} ${it.extras?.keySet()?.sorted().orEmpty()}") }
            "screenshot" -> top()?.window?.decorView?.let { root ->
                // A device's frame stamps the time view animations are drawn at; Robolectric's frames draw nothing.
                ReflectionHelpers.getField<Any>(root, "mAttachInfo")?.let { ReflectionHelpers.setField(it, "mDrawingTime", SystemClock.uptimeMillis()) }
                val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                File(rest[0]).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            else -> error("unknown step ${words[0]}")
        }
    }

    private fun withExtras(intent: Intent, extras: List<String>): Intent = intent.apply {
        extras.map { it.split('=', limit = 2) }.forEach { (key, value) -> putExtra(key, value) }
    }

    private fun start(intent: Intent): ActivityController<out Activity>? {
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
        if (info == null || info.packageName != app.packageName) {
            println("started outside the app: ${describe(intent)}")
            return null
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().also { activities += it }
    }

    /**
     * A screen the app started for a result, the last on top: the activity waiting for it (paused
     * meanwhile), the app's own screen (null for another app's or the system's) and how the result
     * reaches the waiting activity.
     */
    private class Waiting(val requester: ActivityController<out Activity>, val screen: ActivityController<out Activity>?, val deliver: (Int, Intent?) -> Unit)

    private val waiting = mutableListOf<Waiting>()

    /**
     * Starts an activity the app asked for; one asked for a result pauses the activity waiting for it.
     */
    private fun startForApp(intent: Intent) {
        val instrumentation = Shadow.extract<Any>((RuntimeEnvironment.getActivityThread() as ActivityThread).instrumentation)
        val request = ReflectionHelpers.callInstanceMethod<Any>(instrumentation, "getTargetAndRequestCodeForIntent", ClassParameter.from(Intent::class.java, intent))
        val requester = activities.lastOrNull { !it.get().isFinishing }
        if (requester == null || ReflectionHelpers.getField<Int>(request, "requestCode") < 0) {
            start(intent)
            return
        }
        if (requester.get().isResumed) requester.pause()
        val screen = start(intent)
        waiting += Waiting(requester, screen) { code, data ->
            shadowOf(requester.get()).receiveResult(intent, code, if (intent.action == REQUEST_PERMISSIONS) permissionsAnswer(intent, code) else data)
        }
    }

    /**
     * The system's permission screen: -1 grants the permissions it asks for, 0 refuses them; the
     * app gets each one's result.
     */
    private fun permissionsAnswer(intent: Intent, code: Int): Intent {
        val names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        val allowed = code == Activity.RESULT_OK
        if (allowed) shadowOf(app as android.app.Application).grantPermissions(*names)
        println("${if (allowed) "allowed" else "refused"}: ${names.joinToString()}")
        val result = if (allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        return Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result })
    }

    /**
     * The result reaches the waiting activity, which then resumes (unless it finishes or waits on).
     */
    private fun answer(entry: Waiting, code: Int, data: Intent?) {
        waiting -= entry
        entry.deliver(code, data)
        if (!entry.requester.get().isFinishing && waiting.none { it.requester === entry.requester }) entry.requester.resume()
    }

    private fun describe(intent: Intent): String = "$intent ${intent.data ?: ""}" + (intent.extras?.let { extras ->
        extras.keySet().joinToString(prefix = " ") { key -> "$key=" + extras.get(key).let { if (it is Intent) "[${describe(it)}]" else if (it is Array<*>) it.joinToString() else it } }
    } ?: "")

    private fun top(): Activity? = activities.lastOrNull { !it.get().isFinishing }?.get()

    /**
     * Runs the main looper and follows the activities the app starts, as the system would.
     */
    private fun settle() {
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idle()
            activities.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { done ->
                if (done.get().isResumed) done.pause()
                waiting.firstOrNull { it.screen === done }?.let { answer(it, shadowOf(done.get()).resultCode, shadowOf(done.get()).resultIntent) }
                done.stop().destroy()
            }
            ShadowAppUpdateManagerFactory.flow?.let { (activity, requestCode) ->
                ShadowAppUpdateManagerFactory.flow = null
                val requester = activities.first { it.get() === activity }
                if (activity.isResumed) requester.pause()
                waiting += Waiting(requester, null) { code, data ->
                    ShadowAppUpdateManagerFactory.fake().run { if (isConfirmationDialogVisible || isImmediateFlowVisible) if (code == Activity.RESULT_OK) userAcceptsUpdate() else userRejectsUpdate() }
                    shadowOf(activity).internalCallDispatchActivityResult(null, requestCode, code, data)
                }
            }
            val system = shadowOf(app as android.app.Application)
            system.nextStoppedService?.let { services.remove(it.component?.className)?.destroy() }
            val service = system.nextStartedService
            val next = system.nextStartedActivity
            if (service == null && next == null) return
            service?.let(::startService)
            next?.let(::startForApp)
        }
    }

    private val services = mutableMapOf<String, ServiceController<out Service>>()

    /**
     * Runs a service the app starts, as the system would; one that stops itself is destroyed.
     */
    private fun startService(intent: Intent) {
        val name = intent.component?.takeIf { it.packageName == app.packageName }?.className ?: return
        @Suppress("UNCHECKED_CAST")
        val controller = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
        controller.withIntent(intent).startCommand(0, 1)
        if (shadowOf(controller.get()).isStoppedBySelf) services.remove(name)?.destroy()
    }



    private fun roots(): List<View> = listOfNotNull(
        top()?.window?.decorView,
        ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)?.window?.decorView,
    )

    private fun find(selector: String): View? {
        val (kind, value) = selector.split(':', limit = 2)
        if (kind == "id" && '#' in value) return value.split('#').let { (name, nth) ->
            val id = app.resources.getIdentifier(name, "id", app.packageName)
            roots().flatMap(::views).filter { it.id == id && it.isShown }.getOrNull(nth.toInt() - 1)
        }
        return roots().firstNotNullOfOrNull { root ->
            if (kind == "id") root.findViewById(app.resources.getIdentifier(value, "id", app.packageName))
            else views(root).firstOrNull { it is TextView && it.isShown && it.text.toString() == value }
        }
    }

    private fun clickable(view: View): View =
        if (view.isClickable || view.parent !is View) view else clickable(view.parent as View)

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun screen(): String {
        val texts = roots().flatMap(::views)
            .filter { it is TextView && it.isShown && it.text.isNotBlank() }
            .map { (it as TextView).text.toString().replace('\n', ' ') + if (it is CompoundButton) (if (it.isChecked) " [on]" else " [off]") else "" } +
            roots().flatMap(::views).filterIsInstance<WebView>().mapNotNull { it.url?.let { url -> "page $url" } }
        return "[${top()?.javaClass?.simpleName}] " + texts.joinToString(" | ")
    }

    /**
     * The app as the launcher starts it: the store holds the install referrer that a `referrer`
     * step gives before the app's process starts, as on a device.
     */
    class Device : TestBDApplication() {
        override fun onCreate() {
            val now = System.currentTimeMillis() / 1000
            steps().filter { it.startsWith("referrer ") }.forEach { TestDevice.setInstallReferrer(this, it.substringAfter(' '), now - 120, now - 60) }
            super.onCreate()
        }
    }

    companion object {
        private const val POST_NOTIFICATIONS = android.Manifest.permission.POST_NOTIFICATIONS
        private const val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"

        fun steps(): List<String> = (System.getProperty("steps.file")?.let { File(it).readText() } ?: System.getProperty("steps", "launch; texts"))
            .split('\n', ';').map { it.trim() }.filter { it.isNotEmpty() }
    }
}
