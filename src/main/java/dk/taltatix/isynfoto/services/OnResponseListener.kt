/*
 * Callback pair through which an upload reports its result or failure.
 */
package dk.taltatix.isynfoto.services

interface OnResponseListener<T> {

    fun onSuccess(result: T)

    fun onFailure(message: String?)

}
