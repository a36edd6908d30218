/*
 * Renders the app's visible surfaces to PNG files for viewing; it asserts nothing. save lays a
 * view out at a fixed pixel size, draws it over light grey and writes it under target/. launch
 * passes save the main activity's window, the view of each widget provider created through the
 * shadowed AppWidgetManager, and the content view of the notification with id -2 that appears
 * after OnLock_Service starts. Native graphics mode makes the drawing produce real pixels.
 */
package com.dallelia

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as a launcher would: opens the main screen, places the four widgets, starts the
 * notification's service, and writes a picture of each under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchExample {
    private fun save(view: View, width: Int, height: Int, name: String) {
        // Exact measure specs force the given size, whatever size the layout asks for.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The grey fill shows where transparent parts of the view leave the background uncovered.
        canvas.drawColor(Color.LTGRAY)
        view.draw(canvas)
        // The path is resolved against the working directory. It is printed as an absolute path so
        // the file can be found.
        val file = File("target", "$name.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(file)
    }

    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(dallelia::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        save(activity.window.decorView, 720, 1280, "main_screen")

        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        // Two providers share the same layout resource, and each one still builds its own views.
        for ((provider, layout) in listOf(CalendarWidgetProvider::class.java to R.layout.hellowidget_calendar,
                AfterminWidgetProvider::class.java to R.layout.hellowidget_layout1,
                ClockWidgetProviderAutomouse::class.java to R.layout.hellowidget_layout1,
                ClockWidgetProvider::class.java to R.layout.hellowidget_list)) {
            val id = widgets.createWidget(provider, layout)
            save(widgets.getViewFor(id), 720, 720, "widget_" + provider.simpleName)
        }

        // Starting the service is what posts the notification read below.
        Robolectric.buildService(OnLock_Service::class.java).create().startCommand(0, 1)
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(-2)
        save(notification.contentView.apply(context, null), 720, 160, "notification")
    }
}
