package com.lantavia.antivirus

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import app.scan.db.MalwareListDb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import time.Clock
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * The threats list, opened as a threat notification opens it (source malware_dialog): it shows
 * the stored threats, deletes an infected file after confirmation, asks the system to uninstall
 * an infected app, and leaves for the dashboard once no threat is left.
 */
@RunWith(RobolectricTestRunner::class)
class ThreatsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val db get() = MalwareListDb.getInstance(app)
    private lateinit var controller: ActivityController<MainActivity>
    private val activity: FragmentActivity get() = controller.get()

    @Before
    fun setUp() {
        TestDevice.setUp(app)
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        AppServices.getPreferences().setEulaAccepted(true)
        BDApplication.refresh()
        // A new process has a new store. The sandbox keeps the last test's, whose change notice
        // (LiveData.postValue) may still wait on a main looper the sandbox has since cleared.
        TestDevice.dropStores(MalwareListDb::class.java to "instance")
        db.deleteMalware(true)
        AppServices.getPreferences().lastCompleteProtectionShown = 0
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun openThreats() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("source", "malware_dialog"))
        settle()
    }

    /** A screen left open would go on following the stored threats (a process-wide store). */
    @After
    fun closeScreen() {
        controller.pause().stop().destroy()
    }

    private fun destination() = (activity.supportFragmentManager.findFragmentById(R.id.nav_container) as NavHostFragment)
        .navController.currentDestination?.id

    private fun rows(): List<android.view.View> {
        val list = activity.findViewById<RecyclerView>(R.id.threats_recycler_view)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun text(row: android.view.View, id: Int) = row.findViewById<TextView>(id).text.toString()

    @Test
    fun listShowsStoredThreats() {
        TestDevice.install(app, "com.example.bad", TestDevice.EICAR)
        db.insertMalware("EICAR-Test-File (not a virus)", 0, "com.example.bad", null, 0, false)
        db.insertMalware("Android.Adware.X", 1, null, TestDevice.putFile("Download/eicar.com", TestDevice.EICAR).path, 0, false)
        openThreats()

        assertEquals(R.id.threatsFragment, destination())
        assertEquals(setOf("com.example.bad Malware", "eicar.com Adware"),
            rows().map { text(it, R.id.threat_name) + " " + text(it, R.id.threat_type) }.toSet())

        rows().first { text(it, R.id.threat_name) == "eicar.com" }.findViewById<android.view.View>(R.id.info_button).performClick()
        settle()
        val info = ShadowDialog.getLatestDialog()
        assertEquals("About Adware", info.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Delete", info.findViewById<TextView>(R.id.remove_button).text.toString())
    }

    @Test
    fun aRowBoundAgainForAFileOffersItsRemoveButton() {
        db.insertMalware("EICAR-Test-File (not a virus)", 0, "com.example.gone", null, 0, false)
        db.insertMalware("Android.Adware.X", 1, null, TestDevice.putFile("Download/eicar.com", TestDevice.EICAR).path, 0, false)
        openThreats()

        // A holder that showed the app (no icon resource, so no Remove button) is reused for the file.
        val list = activity.findViewById<RecyclerView>(R.id.threats_recycler_view)
        val holder = list.adapter!!.createViewHolder(list, 0)
        val names = rows().map { text(it, R.id.threat_name) }
        list.adapter!!.bindViewHolder(holder, names.indexOf("com.example.gone"))
        assertEquals(android.view.View.GONE, holder.itemView.findViewById<android.view.View>(R.id.remove_button).visibility)
        list.adapter!!.bindViewHolder(holder, names.indexOf("eicar.com"))
        assertEquals(android.view.View.VISIBLE, holder.itemView.findViewById<android.view.View>(R.id.remove_button).visibility)
    }

    @Test
    fun removeAnInfectedFile() {
        val file = TestDevice.putFile("Download/eicar.com", TestDevice.EICAR)
        db.insertMalware("EICAR-Test-File (not a virus)", 1, null, file.path, 0, false)
        openThreats()

        rows()[0].findViewById<android.view.View>(R.id.remove_button).performClick()
        settle()
        val confirm = ShadowDialog.getLatestDialog()
        assertEquals("Delete eicar.com?", confirm.findViewById<TextView>(R.id.content).text.toString())
        confirm.findViewById<android.view.View>(R.id.btn_ok).performClick()
        settle()

        assertFalse(file.exists())
        assertEquals(0, db.count)
        // The list is left; with no earlier prompt the complete-protection offer follows.
        assertEquals(R.id.completeProtectionOverlayFragment, destination())
        assertTrue(AppServices.getPreferences().lastCompleteProtectionShown > 0)
    }

    @Test
    fun uninstallRequestForAnInfectedApp() {
        // Offered a day ago: the list returns to the dashboard without the offer.
        AppServices.getPreferences().lastCompleteProtectionShown = Clock.now() - TimeUnit.DAYS.toMillis(1)
        TestDevice.install(app, "com.example.bad", TestDevice.EICAR)
        db.insertMalware("EICAR-Test-File (not a virus)", 0, "com.example.bad", null, 0, false)
        openThreats()

        rows()[0].findViewById<android.view.View>(R.id.remove_button).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_DELETE, request.action)
        assertEquals(Uri.parse("package:com.example.bad"), request.data)

        // The system uninstalls the app and says so; the list empties and leaves for the dashboard.
        TestDevice.uninstall(app, "com.example.bad")
        settle()
        assertEquals(0, db.count)
        assertEquals(R.id.dashboardFragment, destination())
    }

    @Test
    fun fileGoneOrNotDeletableByTheAppIsDeletedThroughTheGrantedStorageTree() {
        db.insertMalware("EICAR-Test-File (not a virus)", 1, null, TestDevice.putFile("Download/gone.apk", "x").path, 0, false)
        // Paths File.delete cannot remove: folders with content (the tests run as root, so file
        // modes would not stop a delete). The first lies in a folder named as the volume's root.
        val storage = Environment.getExternalStorageDirectory()
        val locked = TestDevice.putFile("Download/${storage.name}/locked.apk/part", TestDevice.EICAR).parentFile!!
        db.insertMalware("EICAR-Test-File (not a virus)", 1, null, locked.path, 0, false)
        val other = TestDevice.putFile("Download/other.apk/part", TestDevice.EICAR).parentFile!!
        db.insertMalware("EICAR-Test-File (not a virus)", 1, null, other.path, 0, false)
        openThreats()
        File(db.unsortedMalwareList[0].filePath).delete()

        rows()[0].findViewById<android.view.View>(R.id.remove_button).performClick()
        settle()
        assertEquals("gone.apk no longer exists.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("locked.apk", "other.apk"), rows().map { text(it, R.id.threat_name) })

        // The app asks for the storage that holds the file; the answer reaches this screen.
        rows()[0].findViewById<android.view.View>(R.id.remove_button).performClick()
        settle()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.btn_ok).performClick()
        settle()
        val rationale = ShadowDialog.getLatestDialog()
        assertEquals("Storage access", rationale.findViewById<TextView>(R.id.dialog_title).text.toString())
        rationale.findViewById<android.view.View>(R.id.button_positive).performClick()
        settle()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)

        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null)
        settle()
        assertEquals("locked.apk could not be deleted.", ShadowToast.getTextOfLatestToast())
        assertEquals(2, db.count)

        // Asked again, the picker opens at once; the user grants the volume's root.
        Robolectric.buildContentProvider(StorageDocuments::class.java).create(StorageDocuments.AUTHORITY)
        rows()[0].findViewById<android.view.View>(R.id.remove_button).performClick()
        settle()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.btn_ok).performClick()
        settle()
        val tree = DocumentsContract.buildTreeDocumentUri(StorageDocuments.AUTHORITY, "primary:")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
        TestDevice.waitUntil("deleted through the tree") { !locked.exists() && db.count == 1 }
        assertEquals(listOf(tree), app.contentResolver.persistedUriPermissions.map { it.uri })

        // The kept grant serves the next file on that volume without asking.
        rows()[0].findViewById<android.view.View>(R.id.remove_button).performClick()
        settle()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.btn_ok).performClick()
        TestDevice.waitUntil("deleted through the kept grant") { !other.exists() && db.count == 0 }
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}

/**
 * The system's storage documents provider over the device's external storage ("primary:" is its
 * root), as the tree picker grants it, seen through the content resolver: a document's name, a
 * folder's children, deletion.
 */
class StorageDocuments : ContentProvider() {
    private fun file(id: String) = File(Environment.getExternalStorageDirectory(), id.substringAfter(':'))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        val id = DocumentsContract.getDocumentId(uri)
        val ids = if (uri.lastPathSegment != "children") listOf(id)
            else file(id).list()!!.map { if (id.endsWith(':')) id + it else "$id/$it" }
        return MatrixCursor(projection).apply {
            ids.forEach { doc -> addRow(projection!!.map { if (it == Document.COLUMN_DOCUMENT_ID) doc else file(doc).name }) }
        }
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        check(method == "android:deleteDocument")
        file(DocumentsContract.getDocumentId(extras!!.getParcelable("uri", Uri::class.java)!!)).deleteRecursively()
        return null
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
    }
}
