package dk.taltatix.isynfoto

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.google.android.material.bottomnavigation.BottomNavigationView
import dk.taltatix.isynfoto.models.inspection.Inspection
import dk.taltatix.isynfoto.ui.login.LoginActivity
import dk.taltatix.isynfoto.ui.multi_picture.MultiPictureFragment
import dk.taltatix.isynfoto.ui.pictureinfo.PictureInfoFragment
import java.io.File

class MainActivity : AppCompatActivity() {

    private val mainViewModel: MainViewModel by viewModels()

    // The file the camera app writes the picture to, while it is open
    private var cameraFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val navController = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        val appBarConfiguration = AppBarConfiguration.Builder(
            R.id.navigation_inspections, R.id.navigation_search, R.id.navigation_upload, R.id.navigation_settings
        ).build()
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration)
        NavigationUI.setupWithNavController(findViewById<BottomNavigationView>(R.id.nav_view), navController)

        // The inspection screens read the upload tasks before the upload tab is ever opened.
        mainViewModel.fetchUploadTasks(applicationContext)
    }

    /**
     * Lets the user pick pictures from the gallery or take one with the camera, then asks for
     * their room and comment before they are queued for the inspection.
     */
    fun chooseOrTakePicture(inspection: Inspection) {
        AlertDialog.Builder(this)
            .setTitle(R.string.choose_picture)
            .setItems(arrayOf(getString(R.string.gallery), getString(R.string.camera))) { _, which ->
                if (which == 0) choosePictures() else takePicture(inspection)
            }
            .show()
    }

    private fun choosePictures() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(intent, REQUEST_GALLERY)
    }

    private fun takePicture(inspection: Inspection) {
        val file = pictureFile("${inspection.id}_${System.currentTimeMillis()}.jpg")
        cameraFile = file
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "$packageName.fileprovider", file))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(intent, REQUEST_CAMERA)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return

        val images = ArrayList<Uri>()
        if (requestCode == REQUEST_CAMERA) {
            // The picture is queued by its file, which the upload reads directly.
            cameraFile?.let { images.add(Uri.fromFile(it)) }
        } else if (requestCode == REQUEST_GALLERY) {
            val clipData = data?.clipData
            if (clipData != null) {
                for (i in 0 until clipData.itemCount) keepCopy(clipData.getItemAt(i).uri)?.let { images.add(it) }
            } else {
                data?.data?.let { keepCopy(it) }?.let { images.add(it) }
            }
        }
        if (images.isEmpty()) return

        // One picture gets its own room and comment, several share one room with a comment each.
        val dialog: DialogFragment = if (images.size == 1) PictureInfoFragment() else MultiPictureFragment()
        dialog.arguments = Bundle().apply { putParcelableArrayList(getString(R.string.viewImage_Images), images) }
        dialog.show(supportFragmentManager, getString(R.string.pictureinfo_tag))
    }

    /**
     * Copies a gallery picture among the app's own files and returns the copy's file URI, as the
     * camera's are queued: the upload may run after the gallery's read grant has ended, and not
     * every gallery tells where its file lies. Null when the picture can't be read.
     */
    private fun keepCopy(uri: Uri): Uri? = try {
        val file = pictureFile("gallery_${System.nanoTime()}.jpg")
        contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        Uri.fromFile(file)
    } catch (ex: Exception) {
        null
    }

    /** A file of the given name in the app's picture folder, which the FileProvider serves. */
    private fun pictureFile(name: String) = File(File(filesDir, "pictures").apply { mkdirs() }, name)

    /**
     * Signs the user out: the stored password is forgotten and fingerprint sign-in turned off, so
     * the sign-in screen shows the username and domain without signing or prompting straight back in.
     */
    fun logout() {
        getSharedPreferences(getString(R.string.SHARED_PREFS), Context.MODE_PRIVATE).edit()
            .remove(getString(R.string.SHARED_PREFS_PASSWORD))
            .putBoolean(getString(R.string.SHARED_PREFS_USE_BIOMETRIC), false)
            .commit()
        App.setUser(null)
        startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    companion object {
        const val REQUEST_GALLERY = 1
        const val REQUEST_CAMERA = 2
    }
}
