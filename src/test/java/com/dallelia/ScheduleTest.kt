/*
 * Checks scheduling through the shadowed AlarmManager. Adding an alarm schedules one pending
 * intent whose action ends in the alarm id. Firing that intent through OnLock_Service opens
 * dallelia for the alarm, and deleting the alarm unschedules it. The boot receiver and the
 * calendar widget's add entry are checked against the same scheduled list.
 */
package com.dallelia

import android.app.AlarmManager
import android.content.Intent
import com.dallelia.TestSupport.alarm
import com.dallelia.TestSupport.context
import com.dallelia.TestSupport.storeAlarms
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    private val alarmManager get() = shadowOf(context.getSystemService(AlarmManager::class.java))

    @Before
    fun setUp() = TestSupport.freshModel()

    /**
     * Each scheduled alarm is identified by the action of its saved intent.
     */
    private fun scheduledActions() = alarmManager.scheduledAlarms.map { shadowOf(it.operation).savedIntent.action }

    @Test
    fun addedAlarmIsScheduledAndFiresTheMainScreen() {
        dallelia.alarm().setMinute(15)
        dallelia.createAlarm()
        dallelia.addAlarm(context)
        val id = dallelia.getNewAlarm()!!.id
        assertEquals(listOf("com.dallelia.gogogo$id"), scheduledActions())
        val scheduled = alarmManager.scheduledAlarms[0]
        // The trigger time must equal the model's own next-time calculation.
        assertEquals(dallelia.getAlarmTimeMillis(dallelia.getNewAlarm()!!), scheduled.triggerAtTime)

        val fired = shadowOf(scheduled.operation).savedIntent
        // The intent that AlarmManager would deliver is passed to the service as its start intent.
        Robolectric.buildService(OnLock_Service::class.java, fired).create().startCommand(0, 1)
        val opened = shadowOf(context).nextStartedActivity
        assertEquals(dallelia::class.java.name, opened.component!!.className)
        assertEquals("AlarmReceiver", opened.getStringExtra("Uniqid"))
        assertEquals(id, opened.getIntExtra("alarmindex", -1))

        // With the last argument true, the scheduled intent is removed as well.
        dallelia.deleteAlarm(context, id, true)
        assertEquals(emptyList<String>(), scheduledActions())
    }

    @Test
    fun rebootSchedulesTheStoredAlarmsAgain() {
        storeAlarms(alarm(6, "Ahead", 45), alarm(8, "Past", -45))
        dallelia.cCAlarmDataList.clear()
        // Both are reset so the boot receiver has to reload the alarms from storage.
        dallelia.isAlarmListLoaded = false
        DeviceBootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Only the alarm 45 minutes ahead is scheduled; the past one is left out.
        assertEquals(listOf("com.dallelia.gogogo6"), scheduledActions())
        assertEquals(OnLock_Service::class.java.name, shadowOf(context).nextStartedService.component!!.className)
    }

    @Test
    fun calendarAddButtonAddsTheEditorsAlarm() {
        // This extra makes the launch add the editor's alarm, which gives exactly one stored alarm
        // and one scheduled alarm.
        Robolectric.buildActivity(dallelia::class.java, Intent(context, dallelia::class.java).putExtra("Uniqid", "WidgetTop1")).setup()
        assertEquals(1, dallelia.getAlarms().size)
        assertEquals(1, alarmManager.scheduledAlarms.size)
    }
}
