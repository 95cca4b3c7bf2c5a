package dk.taltatix.isynfoto.models

import java.io.Serializable

/**
 * The inspection types the user may see; FilterDialogFragment hides the switch of each other type.
 */
data class CanAccess(
    val moveIn: Boolean,
    val moveOut: Boolean,
    val deficiency: Boolean
) : Serializable
