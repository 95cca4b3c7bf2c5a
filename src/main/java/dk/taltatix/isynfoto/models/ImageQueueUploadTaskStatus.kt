/*
 * The states held in an ImageQueueUploadTask's status field.
 */
package dk.taltatix.isynfoto.models

enum class ImageQueueUploadTaskStatus {
    Pending,
    Running,
    Failed,
    Completed
}
