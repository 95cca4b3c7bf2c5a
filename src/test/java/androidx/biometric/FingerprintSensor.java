package androidx.biometric;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

/**
 * The tests' finger on the device's sensor: answers the biometric prompt that an activity asked
 * for, as the system would.
 */
public final class FingerprintSensor {
    private FingerprintSensor() {
    }

    public static boolean isPromptShowing(FragmentActivity activity) {
        return prompt(activity).isPromptShowing();
    }

    public static void succeed(FragmentActivity activity) {
        prompt(activity).getClientCallback().onAuthenticationSucceeded(
                new BiometricPrompt.AuthenticationResult(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
    }

    public static void cancel(FragmentActivity activity) {
        prompt(activity).getClientCallback().onAuthenticationError(BiometricPrompt.ERROR_USER_CANCELED, "Cancelled");
    }

    private static BiometricViewModel prompt(FragmentActivity activity) {
        return new ViewModelProvider(activity).get(BiometricViewModel.class);
    }
}
