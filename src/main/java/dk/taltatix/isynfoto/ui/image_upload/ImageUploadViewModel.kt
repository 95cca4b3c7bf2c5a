/*
 * View model holding a fixed placeholder text, exposed read-only as LiveData while the mutable
 * field stays private.
 */
package dk.taltatix.isynfoto.ui.image_upload

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ImageUploadViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is notifications Fragment"
    }
    val text: LiveData<String> = _text

}
