package app.ad.parsing

/**
 * HTTP methods the SDK sends; [value] is what ApiClient.buildRequest takes.
 */
enum class HttpMethod(val value: String) { GET("GET"), POST("POST") }
