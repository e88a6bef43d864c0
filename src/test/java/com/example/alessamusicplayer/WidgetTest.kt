/*
 * Places the small and extended widgets through HomeScreen and checks them against the
 * MusicService created by Device.start. Widgets are read through their TextViews and the extended
 * list through its ListView's children. A row counts as marked when its container's ColorDrawable
 * colour is non-zero. Clicks go through performClick followed by settle, so the service intents
 * they send are delivered. Songs Uno, Dos and Tres are added a minute apart, and the list shows
 * the newest first.
 */
package com.example.alessamusicplayer

import android.content.ContentUris
import android.content.ContentValues
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import host.Device
import host.HomeScreen
import host.MediaStoreProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Device.service is set by Device.start, so this getter works only after start has run.
     */
    private val service get() = Device.service.get()
    private val song get() = service.musicList[service.currentPosition].title

    /**
     * Waits at most 10 s for the service to have a media player; the result is not checked.
     */
    private fun start() { Device.start(TestSongs.folder(File(tmp.root, "music"), "Uno" to "Ana", "Dos" to "Beto", "Tres" to "Ana")); Device.waitFor { service.mediaPlayer != null } }
    private fun texts(v: View) = Device.views(v).filterIsInstance<TextView>().map { it.text.toString() }
    private fun list(ext: View) = ext.findViewById<ListView>(R.id.widgetListView)
    /**
     * Returns only the children the ListView has laid out; HomeScreen lays widgets out at 1000 by
     * 1000.
     */
    private fun rows(ext: View) = list(ext).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
    private fun marked(ext: View) = rows(ext).map { (it.findViewById<View>(R.id.item_widget_container).background as ColorDrawable).color != 0 }
    /**
     * Returns null when the image holds no bitmap.
     */
    private fun art(widget: View, id: Int) = (widget.findViewById<ImageView>(id).drawable as? BitmapDrawable)?.bitmap?.width
    private fun icon(widget: View, id: Int) = shadowOf(widget.findViewById<ImageView>(id).drawable).createdFromResId
    private fun tap(widget: View, id: Int) { widget.findViewById<View>(id).performClick(); Device.settle() }
    private fun tapRow(ext: View, i: Int) { list(ext).performItemClick(rows(ext)[i], i, i.toLong()); Device.settle() }

    @Test
    fun widgetsShowTheSongAndDrivePlayback() {
        // The widgets are placed before start, so their content must come from the updates the app
        // sends.
        val small = HomeScreen.place(MusicWidget::class.java); val ext = HomeScreen.place(MusicWidgetExtended::class.java)
        start()
        assertEquals(listOf("Tres", "Ana"), texts(small)); assertEquals(listOf("Tres", "Ana"), texts(ext).take(2))
        assertEquals(512, art(small, R.id.appwidget_image)); assertEquals(512, art(ext, R.id.imgWidgetBackground))
        tap(small, R.id.btnWidgetNext)
        // Next moves from Tres, which is first in the list, to Dos.
        assertEquals("Dos", song); assertTrue(service.isPlaying)
        assertEquals(listOf("Dos", "Beto"), texts(small)); assertEquals("Dos", texts(ext)[0])
        assertEquals(listOf("Tres", "Dos", "Uno"), rows(ext).map { texts(it)[0] }); assertEquals(listOf(false, true, false), marked(ext))
        // Tapping the third row plays Uno and moves the mark to that row.
        tapRow(ext, 2)
        assertEquals("Uno", song); assertEquals("Uno", texts(small)[0]); assertEquals(listOf(false, false, true), marked(ext))
    }

    @Test
    fun aTitleInOtherLettersWithABrokenCharacterKeepsItsLetters() {
        val small = HomeScreen.place(MusicWidget::class.java); val ext = HomeScreen.place(MusicWidgetExtended::class.java)
        val dir = TestSongs.folder(File(tmp.root, "music"), "Uno" to "Ана"); Device.start(dir); Device.waitFor { service.mediaPlayer != null }
        // The media scanner read the title with a character it could not decode; a new song reloads the list.
        val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, service.musicList[0].id.toLong())
        // U+FFFD stands for a character the scanner could not decode.
        RuntimeEnvironment.getApplication().contentResolver.update(uri, ContentValues().apply { put(MediaStore.Audio.Media.TITLE, "При\uFFFDвет") }, null, null)
        // Dos gets an older addedAt, which puts it after Uno; the rescan brings in the new song so
        // the list reloads.
        TestSongs.mp3(File(dir, "Dos.mp3"), "Dos", "Beto", addedAt = 1_600_000_000_000); MediaStoreProvider.instance!!.rescan()
        assertTrue(Device.waitFor { service.musicList.size == 2 }); Device.settle()
        // The broken character shows as an apostrophe, while the Cyrillic letters stay.
        assertEquals(listOf("При'вет", "Ана"), texts(small)); assertEquals(listOf("При'вет", "Dos"), rows(ext).map { texts(it)[0] })
    }

    @Test
    fun widgetPlacedWhilePlayingShowsTheSongAndItsButtonsReachTheService() {
        // Index 1 is Dos in the newest-first list.
        start(); service.playSong(1); Device.settle()
        val small = HomeScreen.place(MusicWidget::class.java); val ext = HomeScreen.place(MusicWidgetExtended::class.java)
        assertEquals(listOf("Dos", "Beto"), texts(small)); assertEquals(listOf("Dos", "Beto"), texts(ext).take(2))
        // Pausing from the extended widget also updates the small widget's icon.
        tap(ext, R.id.btnWidgetPlay); assertFalse(service.isPlaying); assertEquals(android.R.drawable.ic_media_play, icon(small, R.id.btnWidgetPlay))
        tap(small, R.id.btnWidgetPlay); assertTrue(service.isPlaying); assertEquals(android.R.drawable.ic_media_pause, icon(ext, R.id.btnWidgetPlay))
        tap(ext, R.id.btnWidgetPrev); assertEquals("Tres", song); assertEquals("Tres", texts(ext)[0])
        // Two taps move shuffle on to smart mode.
        tap(ext, R.id.btnWidgetShuffle); tap(ext, R.id.btnWidgetShuffle)
        assertEquals(MusicService.SHUFFLE_MODE_SMART, service.shuffleMode); assertEquals(R.drawable.ic_heart, icon(ext, R.id.btnWidgetShuffle))
        tap(ext, R.id.btnWidgetRepeat); assertEquals(1, service.repeatMode)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        for ((widget, id) in listOf(ext to R.id.tvWidgetTitle, small to R.id.appwidget_image)) {
            // nextStartedActivity consumes each start it returns, so each tap is checked on its
            // own.
            tap(widget, id); assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component?.className)
        }
    }
}
