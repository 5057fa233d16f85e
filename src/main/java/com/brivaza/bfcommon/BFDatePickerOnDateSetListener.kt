package com.brivaza.bfcommon

/**
 * month is zero-based, as DatePickerDialog gives it.
 */
fun interface BFDatePickerOnDateSetListener {
    fun setDate(year: Int, month: Int, dayOfMonth: Int)
}
