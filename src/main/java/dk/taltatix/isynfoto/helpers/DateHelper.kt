/*
 * Converts between ISO-8601-style timestamp strings, Date objects and display strings. formatDate
 * on a string first moves "+00:00" timestamps into the device's zone (API 24 and up). It then
 * parses the result with dateStringToDate and formats it with the caller's pattern in the default
 * locale. The parse pattern is built by guessDatePattern from the string's fraction digits and
 * offset. Strings going back out use fixed English patterns without an offset, while
 * getCurrentTimeAsString adds milliseconds and the offset.
 */
package dk.taltatix.isynfoto.helpers

import android.os.Build
import android.util.Log

import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DateHelper {
    companion object {
        /**
         * Display patterns handed to formatDate; for example, SHORT_FORMATTED_DATE writes the day
         * name, dd-MM-yy, the literal "kl." and then HH:mm.
         */
        const val DATE_ONLY_FORMATTED_DATE = "EEE dd-MM-yy"
        const val DATE_ONLY_FORMATTED_DATE_SHORT = "dd-MM-yyyy"
        const val LONG_FORMATTED_DATE = "EEE 'd.' dd'/'MM-yy 'kl.' HH:mm"
        const val LONG_DATE_ONLY_FORMATTED_DATE = "EEE dd-MM-yyyy"
        const val SHORT_FORMATTED_DATE = "EEE dd-MM-yy 'kl.' HH:mm"

        fun formatDate(dateString: String, pattern: String): String {
            var newDateString = dateString
            if(dateString.contains("+00:00")) {
                // Convert UTC timestamps to the device's time zone
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // LocalDateTime drops the parsed offset, so atOffset(UTC) attaches it again.
                    // The same formatter is then used to write the result, which keeps the input's
                    // layout: a time of 10:00:00+00:00 on a device at +02:00 becomes
                    // 12:00:00+02:00.
                    val formatter = DateTimeFormatter.ofPattern(guessDatePattern(dateString))
                    val ldt = LocalDateTime.parse(dateString, formatter)

                    val utcOffset = ZoneOffset.UTC
                    newDateString = ldt.atOffset(utcOffset).atZoneSameInstant(ZoneId.systemDefault()).format(
                        formatter)
                }
            }

            // Below API 24, or with any other offset, the original string is parsed unchanged.
            val date = dateStringToDate(newDateString)
            return date?.let {
                val sdf = SimpleDateFormat(pattern, Locale.getDefault())
                return sdf.format(it)
            } ?: ""

        }

        fun formatDate(date: Date, pattern: String): String {
            val sdf = SimpleDateFormat(pattern, Locale.getDefault())
            return sdf.format(date)
        }

        fun dateStringToDate(dateString: String): Date? {
            // SimpleDateFormat reads the fraction as a count of milliseconds, so it is cut or
            // padded to three digits: ".123456" and ".1" give 123 and 100 ms.
            val dateString = dateString.replace(Regex("\\.(\\d+)")) { "." + it.groupValues[1].padEnd(3, '0').take(3) }
            // The pattern is guessed from the trimmed string, so it holds at most three S letters.
            val df = SimpleDateFormat(guessDatePattern(dateString), Locale.getDefault())
            var date: Date? = null
            // A string that cannot be parsed yields null, which formatDate shows as an empty
            // string.
            try {
                date = df.parse(dateString)
            } catch (e: Exception) {
                Log.w("DateHelper", "Could not parse date " + dateString)
            }
            return date
        }

        fun dateToDateString(date: Date): String {
            // No offset is written, so the time is given in the device's default zone.
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
            var dateString = ""
            try {
                dateString = format.format(date)
            } catch (e: Exception) {
                dateString = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(date)
            }
            return dateString
        }

        /**
         * Keeps only the calendar date, as seen in the device's default zone.
         */
        fun dateToStringWithoutTime(date: Date): String {
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            var dateString = ""
            try {
                dateString = format.format(date)
            } catch (e: Exception) {
                dateString = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date)
            }
            return dateString
        }

        fun getCurrentTime(): Date {
            val now = Calendar.getInstance()
            return now.time
        }

        fun getCurrentTimeAsString(): String {
            var currentTimeAsString = ""
            try {
                // The X pattern letter exists only from API 24. XXX gives an offset with its
                // minutes such as "+05:30", or "Z" for UTC.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
                    val d = Calendar.getInstance()
                    currentTimeAsString = formatter.format(d.time)

                } else {
                    // Older API levels lack X, so Z letters are used instead.
                    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ")
                    val d = Calendar.getInstance()
                    currentTimeAsString = formatter.format(d.time)
                }

            } catch (e: Exception) {
                // On failure the empty string is returned.
                Log.w("DateHelper", e)
            }

            return currentTimeAsString

        }

        /**
         * Builds a parse pattern from the string's shape. For example, "T10:15:30.12+02:00" gives
         * "yyyy-MM-dd'T'HH:mm:ss.SS" followed by "XXX". A string with neither a fraction nor an
         * offset gets the plain seconds pattern.
         */
        private fun guessDatePattern(dateString: String): String {
            var end = dateString.length
            // A "+", a "-" or a "Z" after the date's "T" marks an offset.
            val offsetStart = dateString.indexOfAny(charArrayOf('+', '-', 'Z'), dateString.indexOf("T").coerceAtLeast(0))
            val timeZone = offsetStart >= 0
            if (timeZone) {
                end = offsetStart
            }
            var start = end
            if (dateString.contains(".")) {
                // The fraction runs from just after the last "." up to the offset, or to the end
                // when there is no offset.
                start = dateString.lastIndexOf(".") + 1
            }
            // Holds the fraction digits, and each digit adds one S: "123" gives ".SSS".
            var microSeconds = dateString.substring(start, end)
            var format = "yyyy-MM-dd'T'HH:mm:ss"
            if (microSeconds.isNotEmpty()) {
                format += "."
                for (s in microSeconds) {
                    format += "S"
                }
            }
            if (timeZone) {
                start = offsetStart + 1
                end = dateString.length
                // Now holds the offset text after its sign, such as "02:00" or "02".
                microSeconds = dateString.substring(start, end)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // An offset of two characters such as "02" is hour-only. Anything else is
                    // assumed to be "hh:mm", or is the "Z" of UTC, which XXX also reads.
                    format += if (microSeconds.length == 2) {
                        "X"
                    } else {
                        "XXX"
                    }
                } else {
                    // The same length rule picked for Z letters: two characters give ZZZ, anything
                    // else ZZZZZ.
                    format += if (microSeconds.length == 2) {
                        "ZZZ"
                    } else {
                        "ZZZZZ"
                    }
                }
            }
            return format
        }
    }
}
