package androidx.activity.result.contract

object ActivityResultContracts {
    /** Auto-grants any single permission. */
    class RequestPermission : ActivityResultContract<String, Boolean>() {
        /**
         * Always true, regardless of the permission name.
         */
        override fun grant(input: String) = true
    }

    /** Auto-grants every permission in the input; builds the result map. */
    class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
        /**
         * Each distinct name maps to true; duplicate names collapse to one key and an empty array
         * gives an empty map.
         */
        override fun grant(input: Array<String>) = input.associateWith { true }
    }
}
