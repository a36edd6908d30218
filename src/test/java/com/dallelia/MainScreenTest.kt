/*
 * Drives the main dallelia activity through Robolectric and reads its views back as text. launch
 * builds and sets up the activity with a launcher intent unless another intent is given. texts
 * walks the view tree, and row finds the LinearLayout holding a setting's label, where the control
 * sits at child 1. Tests change controls, destroy the activity and launch again to check that the
 * values come back from storage.
 */
package com.dallelia

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import com.dallelia.TestSupport.alarm
import com.dallelia.TestSupport.context
import com.dallelia.TestSupport.storeAlarms
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun setUp() = TestSupport.freshModel()

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)):
        ActivityController<dallelia> = Robolectric.buildActivity(dallelia::class.java, intent).setup()

    /**
     * The walk is depth-first in child order, so the list follows the on-screen order within each
     * group.
     */
    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The row of the setting with this label. */
    private fun row(activity: dallelia, label: String): LinearLayout =
        texts(activity.window.decorView).first { it.text == label && it.parent is LinearLayout && (it.parent as LinearLayout).childCount > 1 }.parent as LinearLayout

    @Test
    fun launcherStartShowsTheSettingsScreenAndStartsTheNotification() {
        val activity = launch().get()
        val shown = texts(activity.window.decorView).map { it.text.toString() }
        assertTrue(shown.containsAll(listOf("Main: On", "Schedule: Off", "Sound: On", "Countdown", "Speed")))
        // Launching the activity is expected to start OnLock_Service as well.
        assertEquals(OnLock_Service::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
    }

    @Test
    fun pickerAndToggleChangesSurviveRecreation() {
        val controller = launch()
        val speed = row(controller.get(), "Speed").getChildAt(1) as NumberPicker
        // The shadow returns the registered listener, so the app's own handler runs with the new
        // value 42.
        shadowOf(speed).onValueChangeListener.onValueChange(speed, speed.value, 42)
        row(controller.get(), "Days").getChildAt(3).performClick()
        val schedule = texts(controller.get().window.decorView).first { it.text.startsWith("Schedule") }
        schedule.performClick()
        assertEquals("Schedule: On", schedule.text.toString())
        texts(controller.get().window.decorView).first { it.hint == "Lock code" }.text = "2580"
        controller.pause().stop().destroy()
        // Overwriting the speed in memory after destroy means the 42 checked below can only come
        // from what was saved.
        dallelia.settings().setSpeed(1)

        val again = launch().get()
        assertEquals(42, (row(again, "Speed").getChildAt(1) as NumberPicker).value)
        // Clicking child 3 of the Days row is expected to leave its picker, child 1, at 95.
        assertEquals(95, (row(again, "Days").getChildAt(1) as NumberPicker).value)
        assertTrue(dallelia.settings().isScheduleEnabled() && dallelia.settings().isServiceEnabled())
        assertEquals("2580", dallelia.settings().getLockCode())
    }

    @Test
    fun confirmDialogRemovesTheSelectedTimeEntry() {
        val activity = launch().get()
        val minute = row(activity, "Minutes").getChildAt(1) as NumberPicker
        val add = texts(activity.window.decorView).first { it is Button && it.text == "Add time entry" }
        add.performClick()
        // The first click added the picker's current minute, 10. Moving the picker to 5 makes the
        // second click add 5.
        shadowOf(minute).onValueChangeListener.onValueChange(minute, 10, 5)
        add.performClick()
        val entries = texts(activity.window.decorView).filter { it.text.matches(Regex("\\d\\d:\\d\\d")) }
        // The entries appear sorted as hh:mm, even though 5 was added last.
        assertEquals(listOf("00:05", "00:10"), entries.map { it.text.toString() })

        entries[0].performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The removal is processed on the main looper, so the looper is drained before reading the
        // model and the redrawn list.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(10), dallelia.multipleTime().minutes())
        assertEquals(listOf("00:10"), texts(activity.window.decorView).filter { it.text.matches(Regex("\\d\\d:\\d\\d")) }.map { it.text.toString() })
    }

    @Test
    fun alarmReceiverShowsTheFiredAlarm() {
        storeAlarms(alarm(12, "Feed the cat", 0))
        // These two extras make the activity open as the target of a fired alarm, here stored id
        // 12.
        val activity = launch(Intent(context, dallelia::class.java).putExtra("Uniqid", "AlarmReceiver").putExtra("alarmindex", 12)).get()
        assertTrue(texts(activity.window.decorView).any { it.text.startsWith("Feed the cat\n") })
        assertEquals(12, OnLock_Service.getAlarmIndex())
    }
}
