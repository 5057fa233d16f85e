/*
 * Wraps a dotted numeric version string, rejecting null or malformed input at construction, and
 * orders versions by comparing their dot-separated parts as integers. A second constructor turns
 * an integer version code into such a string through the companion's conversion, and the same
 * validation then runs on the result.
 */
package com.brivaza.bfcommon

class Version(version: String?) : Comparable<Version> {
    private val version: String

    init {
        requireNotNull(version) { "Version can not be null" }
        // Accepts one or more digit groups separated by single dots, such as "1" or "2.10.3";
        // leading, trailing or doubled dots fail.
        require(version.matches("[0-9]+(\\.[0-9]+)*".toRegex())) { "Invalid version format" }
        this.version = version
    }

    constructor(versionCode: Int) : this(convertVersionCodeToName(versionCode))

    fun get(): String = version

    /**
     * Missing trailing parts count as 0, so "1.2" equals "1.2.0", and parts compare numerically,
     * so "1.10" is greater than "1.9".
     */
    override fun compareTo(that: Version): Int {
        val thisParts = this.get().split(".")
        val otherParts = that.get().split(".")

        val length = maxOf(thisParts.size, otherParts.size)
        for (i in 0 until length) {
            val thisPart = if (i < thisParts.size) thisParts[i].toInt() else 0
            val otherPart = if (i < otherParts.size) otherParts[i].toInt() else 0
            if (thisPart < otherPart) return -1
            if (thisPart > otherPart) return 1
        }

        return 0
    }

    override fun equals(that: Any?): Boolean {
        if (this === that) return true
        if (that == null) return false
        if (this::class.java != that::class.java) return false

        // Equality is numeric through compareTo, so "1.0" and "1" are equal although their strings
        // differ.
        return compareTo(that as Version) == 0
    }

    companion object {
        /**
         * The code needs at least six digits: for 10203045 the first two digits are dropped to
         * give "203045", which becomes "20.3045" and then "20.30.45"; shorter codes make an insert
         * throw.
         */
        fun convertVersionCodeToName(versionCode: Int): String {
            // drop the first two digits, then split the rest into dotted groups
            val version = StringBuilder(versionCode.toString().removeRange(0, 2))
            version.insert(2, ".") // major
            version.insert(5, ".") // minor
            return version.toString()
        }
    }
}
