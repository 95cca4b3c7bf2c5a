/*
 * Shows a full-width, frameless dialog that offers three biometric setup choices. The never and
 * later buttons store false and true respectively under the show-biometric-setup key in shared
 * preferences, while now stores nothing. Every button closes the dialog through dismiss(true),
 * because the no-argument dismiss is overridden to do nothing. Each button then calls the matching
 * listener method, but only if show(manager, tag, listener) set one.
 */
package dk.taltatix.isynfoto.ui.login

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import dk.taltatix.isynfoto.R

class BiometricSetupDialog : DialogFragment() {

    /**
     * Assigned only in show(manager, tag, listener). A dialog restored after its activity was
     * recreated has none, and its buttons then only close it.
     */
    private lateinit var listener: OnLoginBiometricSetupDialogListener

    interface OnLoginBiometricSetupDialogListener {
        fun onNeverClicked()
        fun onLaterClicked()
        fun onNowClicked()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_biometric_setup, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run in onCreate, before the dialog is built, for the frameless style and
        // theme to apply.
        setStyle(STYLE_NO_FRAME, R.style.ThemeOverlay_AppCompat_Dialog)
    }

    override fun onStart() {
        super.onStart()
        // The dialog or its window may be missing, and then the default size is kept. Otherwise
        // the width fills the screen and the height fits the content.
        val dialog: Dialog = getDialog() ?: return
        val window = dialog.window ?: return
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the fragment has no context when a button is clicked, the choice is not saved, but
        // the dialog still closes and the listener is still called.
        getView()!!.findViewById<Button>(R.id.neverButton).setOnClickListener {
            // Save user choice for this dialog
            context?.let { context ->
                val sharedPref = context.getSharedPreferences(context.resources.getString(R.string.SHARED_PREFS), Context.MODE_PRIVATE)
                val editor = sharedPref.edit()
                editor.putBoolean(context.resources.getString(R.string.SHARED_PREFS_SHOW_BIOMETRIC_SETUP), false)
                editor.apply()
            }

            // The close is requested before the listener runs, so any screen the listener opens
            // follows this dialog's removal.
            dismiss(true)
            if (::listener.isInitialized) listener.onNeverClicked()
        }

        getView()!!.findViewById<Button>(R.id.laterButton).setOnClickListener {
            // Save user choice for this dialog
            context?.let { context ->
                val sharedPref = context.getSharedPreferences(context.resources.getString(R.string.SHARED_PREFS), Context.MODE_PRIVATE)
                val editor = sharedPref.edit()
                editor.putBoolean(context.resources.getString(R.string.SHARED_PREFS_SHOW_BIOMETRIC_SETUP), true)
                editor.apply()
            }

            dismiss(true)
            if (::listener.isInitialized) listener.onLaterClicked()
        }

        // Nothing is written here, so any stored choice stays as it was.
        getView()!!.findViewById<Button>(R.id.nowButton).setOnClickListener {
            dismiss(true)
            if (::listener.isInitialized) listener.onNowClicked()
        }
    }

    /**
     * Shows this fragment
     *
     * @param manager The fragment manager to show this dialog in
     * @param tag Fragment tag
     * @param listener OnLoginBiometricSetupDialogListener
     */
    fun show(manager: FragmentManager, tag: String?, listener: OnLoginBiometricSetupDialogListener) {
        // The listener is stored before super.show, so it is already set when the views and click
        // handlers are created.
        this.listener = listener
        super.show(manager, tag)
    }

    fun dismiss(force: Boolean) {
        // With force false the call does nothing.
        if (force)
            super.dismiss()
    }

    // The dialog is only closed through dismiss(true)
    override fun dismiss() {

    }

}
