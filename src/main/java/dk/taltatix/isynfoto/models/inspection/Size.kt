/*
 * The four image size variants, from Large down to Thumbnail.
 */
package dk.taltatix.isynfoto.models.inspection

enum class Size {
    Large,
    Medium,
    Small,
    Thumbnail
}
