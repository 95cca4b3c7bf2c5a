/*
 * Shows the stored username and domain, a logout button and a switch that turns biometric login on
 * or off, keeping that choice as a boolean in the app's private shared preferences. Text fields
 * are filled through LiveData from an activity-scoped SettingsViewModel. The view model is fetched
 * in onCreateView before onViewCreated reads credentials through it. The switch is shown or hidden
 * by OS level and biometric hardware state. onResume clears the stored choice when fingerprints
 * are no longer enrolled.
 */
package dk.taltatix.isynfoto.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.biometric.BiometricManager
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import dk.taltatix.isynfoto.MainActivity
import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.helpers.BiometricHelper

class SettingsFragment : Fragment() {

    /**
     * Assigned in onCreateView, so onViewCreated can rely on it being initialised.
     */
    private lateinit var viewModel: SettingsViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to the activity, so other fragments of the same activity share this instance and
        // its values.
        viewModel = ViewModelProviders.of(requireActivity()).get(SettingsViewModel::class.java)
        // LiveData only delivers while the view lifecycle is at least started, so the view exists
        // when requireView runs; null values are skipped and the field keeps its text.
        viewModel.getUsername().observe(viewLifecycleOwner, Observer {
            if(it != null) {
                val username = requireView().findViewById<TextView>(R.id.username)
                username.setText(it)
            }
        })
        viewModel.getDomain().observe(viewLifecycleOwner, Observer {
            if(it != null) {
                val domain = requireView().findViewById<TextView>(R.id.domain)
                domain.setText(it)
            }
        })
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Logout is handed to MainActivity; nothing happens if the fragment is detached.
        requireView().findViewById<Button>(R.id.logout_button).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                (activity as MainActivity?)?.logout()
            }
        })
        // Loads the stored credentials into the LiveData, which fires the observers above and
        // fills the two text fields.
        context?.let { viewModel.getCredentials(it) }

        handleBiometricVisibility()

        var sharedPreferences = requireContext().getSharedPreferences(resources.getString(R.string.SHARED_PREFS), Context.MODE_PRIVATE)
        val useBiometric = sharedPreferences.getBoolean(resources.getString(R.string.SHARED_PREFS_USE_BIOMETRIC), false)
        // Set before the listener is attached, so restoring the saved state does not write it
        // back.
        requireView().findViewById<SwitchCompat>(R.id.use_biometric_login_switch).isChecked = useBiometric
        requireView().findViewById<SwitchCompat>(R.id.use_biometric_login_switch).setOnCheckedChangeListener(object:
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if(isChecked) {
                    var intentString = ""
                    // API 28 and up opens fingerprint enrolment, 23 to 27 the security settings;
                    // below 23 the string stays empty and no screen is opened.
                    if (Build.VERSION.SDK_INT >= 28) {
                        intentString = Settings.ACTION_FINGERPRINT_ENROLL
                    } else if (Build.VERSION.SDK_INT >= 23) {
                        //SECURITY_SETTINGS
                        intentString = Settings.ACTION_SECURITY_SETTINGS
                    }
                    var noneEnrolled = false
                    var biometricManager = BiometricManager.from(requireContext())
                    // Only "nothing enrolled" sends the user to settings; with hardware missing or
                    // unavailable the switch still turns on.
                    if(biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
                        noneEnrolled = true
                    // Send the user to the enrollment settings when nothing is enrolled yet
                    if(!intentString.isEmpty() && noneEnrolled) {
                        val intent = Intent(intentString)
                        startActivity(intent)
                    }

                    // The choice is saved as true even when nothing is enrolled yet; onResume
                    // clears it again if the user comes back without enrolling.
                    if(context != null) {
                        var sharedPreferencesEditor = sharedPreferences.edit()
                        sharedPreferencesEditor.putBoolean(requireContext().resources.getString(R.string.SHARED_PREFS_USE_BIOMETRIC), true)
                        sharedPreferencesEditor.apply()
                    }
                } else {
                    if(context != null) {
                        var sharedPreferencesEditor = sharedPreferences.edit()
                        sharedPreferencesEditor.putBoolean(requireContext().resources.getString(R.string.SHARED_PREFS_USE_BIOMETRIC), false)
                        sharedPreferencesEditor.apply()
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()

        val sharedPreferences = requireContext().getSharedPreferences(resources.getString(R.string.SHARED_PREFS), Context.MODE_PRIVATE)
        val useBiometric = sharedPreferences.getBoolean(resources.getString(R.string.SHARED_PREFS_USE_BIOMETRIC), false)
        // For example, the user turns the switch on, is sent to enrolment and returns without
        // adding a fingerprint: the helper reports none, the stored true becomes false and the
        // switch flips off.
        if (BiometricHelper.isFingerprintEnrolled(requireActivity()) && useBiometric) {
            //User have enrolled at least one fingerprint
            var sharedPreferencesEditor = sharedPreferences.edit()
            sharedPreferencesEditor.putBoolean(requireContext().resources.getString(R.string.SHARED_PREFS_USE_BIOMETRIC), true)
            sharedPreferencesEditor.apply()
            requireView().findViewById<SwitchCompat>(R.id.use_biometric_login_switch).isChecked = true
        } else if(useBiometric) {
            //User has none or removed his fingerprints
            var sharedPreferencesEditor = sharedPreferences.edit()
            sharedPreferencesEditor.putBoolean(requireContext().resources.getString(R.string.SHARED_PREFS_USE_BIOMETRIC), false)
            sharedPreferencesEditor.apply()
            // The listener is attached by now, so this change also runs onCheckedChanged with
            // false, which stores false again.
            requireView().findViewById<SwitchCompat>(R.id.use_biometric_login_switch).isChecked = false
        }
    }

    private fun handleBiometricVisibility() {
        if(context != null) {
            var intentString: String? = ""
            if (Build.VERSION.SDK_INT >= 28) {
                intentString = Settings.ACTION_FINGERPRINT_ENROLL
            } else if (Build.VERSION.SDK_INT >= 23) {
                //SECURITY_SETTINGS
                intentString = Settings.ACTION_SECURITY_SETTINGS
            }
            // An empty string here means an API level below 23.
            if(intentString?.isEmpty()!!) {
                //API Level under marshmallow, hide the switch
                requireView().findViewById<SwitchCompat>(R.id.use_biometric_login_switch).visibility = View.GONE
                requireView().findViewById<View>(R.id.use_biometric_login_switch_spacer).visibility = View.GONE

            } else {
                var biometricManager = BiometricManager.from(requireContext())
                // Results not listed below leave the switch and spacer at their current
                // visibility.
                when (biometricManager.canAuthenticate()) {
                    BiometricManager.BIOMETRIC_SUCCESS -> {
                        //Biometric is enrolled
                        requireView().findViewById<View>(R.id.use_biometric_login_switch_spacer).visibility = View.VISIBLE
                        requireView().findViewById<SwitchCompat>(R.id.use_biometric_login_switch).visibility = View.VISIBLE
                    }
                    // Kept visible so turning it on can lead the user to enrolment.
                    BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                        requireView().findViewById<View>(R.id.use_biometric_login_switch_spacer).visibility = View.VISIBLE
                        requireView().findViewById<SwitchCompat>(R.id.use_biometric_login_switch).visibility = View.VISIBLE
                    }
                    BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE,
                    BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                        //Hardware Not Available
                        requireView().findViewById<SwitchCompat>(R.id.use_biometric_login_switch).visibility = View.GONE
                        requireView().findViewById<View>(R.id.use_biometric_login_switch_spacer).visibility = View.GONE
                    }
                }
            }
        }
    }
}
