package android.content

/** Shim of android.content.ContentResolver: only a handle that Settings lookups take. */
class ContentResolver
