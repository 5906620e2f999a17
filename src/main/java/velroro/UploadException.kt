package velroro

/**
 * Reading a file for upload or writing it to the request failed; the cause tells why.
 */
class UploadException(cause: Throwable) : Exception(cause)
