/*
 * Holds the HTTP status of a failed ApiClient call together with its response body text.
 */
package br.com.callevik.gopaneltv

class ApiException(val code: Int, message: String) : Exception(message)
