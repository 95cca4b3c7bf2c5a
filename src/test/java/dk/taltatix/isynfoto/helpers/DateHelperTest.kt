package dk.taltatix.isynfoto.helpers

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant
import java.util.Date
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class DateHelperTest {
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    @Test
    fun parsesAndFormatsTheServersDateShapes() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Copenhagen"))
        assertEquals(Date.from(Instant.parse("2020-05-01T10:00:00.123Z")), DateHelper.dateStringToDate("2020-05-01T10:00:00.123+00:00"))
        assertEquals(Date.from(Instant.parse("2020-05-01T08:00:00Z")), DateHelper.dateStringToDate("2020-05-01T10:00:00+02"))
        // Without an offset the time is the device's own
        assertEquals(Date.from(Instant.parse("2020-05-01T08:00:00Z")), DateHelper.dateStringToDate("2020-05-01T10:00:00"))
        // A UTC time is shown in the device's zone
        assertEquals("01-05-2020 12:00", DateHelper.formatDate("2020-05-01T10:00:00+00:00", "dd-MM-yyyy HH:mm"))
        assertEquals("2020-05-01T12:00:00", DateHelper.dateToDateString(Date.from(Instant.parse("2020-05-01T10:00:00Z"))))

        // Microseconds, a negative offset and a Z keep the instant
        assertEquals(Date.from(Instant.parse("2020-05-01T10:00:00.123Z")), DateHelper.dateStringToDate("2020-05-01T10:00:00.123456+00:00"))
        assertEquals(Date.from(Instant.parse("2020-05-01T15:00:00Z")), DateHelper.dateStringToDate("2020-05-01T10:00:00-05:00"))
        assertEquals(Date.from(Instant.parse("2020-05-01T10:00:00.500Z")), DateHelper.dateStringToDate("2020-05-01T10:00:00.5Z"))

        // An unreadable string is shown as no date
        assertEquals("", DateHelper.formatDate("ikke en dato", "dd-MM-yyyy"))
    }
}
