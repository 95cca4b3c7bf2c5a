/*
 * Declares an empty ViewModel subclass with no fields or methods.
 */
package dk.taltatix.isynfoto.ui.pictureinfo

import androidx.lifecycle.ViewModel

class PictureInfoViewModel : ViewModel()
