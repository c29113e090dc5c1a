package com.weltenex.mpscl

import android.support.design.widget.FloatingActionButton
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.weltenex.mpscl.ui.activity.MainActivity
import com.weltenex.mpscl.ui.adapter.MessageAdapter
import com.weltenex.turnotronikcl.model.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandInDisplay

@RunWith(RobolectricTestRunner::class)
class MessagesTest {

    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.messagesList)
    private fun MainActivity.shown() = (list().adapter as MessageAdapter).messages

    private fun MainActivity.store(vararg messages: Message) {
        messages.forEach { (application as CustomApplication).appDatabase.messageDao().insert(it) }
        // Counts all shown messages, so it assumes the list was empty before; it also waits until
        // row 0 is laid out so rowMenu can find it.
        waitUntil { shown().size == messages.size && list().findViewHolderForAdapterPosition(0) != null }
    }

    /** Taps the row's dots and picks the item from its menu. */
    private fun MainActivity.rowMenu(position: Int, item: Int) {
        list().findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.imagebutton_message_dots).performClick()
        // Waits for the latest popup window the app opened, which holds the row's menu.
        waitUntil { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.isShowing == true }
        val items = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        // Finds the entry by menu id rather than by position, so reordering the menu does not
        // break the tests.
        val index = (0 until items.adapter.count).first { (items.adapter.getItem(it) as MenuItem).itemId == item }
        // Clicking the list entry runs the popup menu's item handler as a tap would.
        items.performItemClick(null, index, items.adapter.getItemId(index))
        idle()
    }

    private fun AlertDialog.field(id: Int) = findViewById<TextInputEditText>(id)!!
    private fun AlertDialog.save() = getButton(AlertDialog.BUTTON_POSITIVE)

    @Test
    fun noMessagesShowsPlaceholder() {
        val activity = launch()
        // With an empty database, the placeholder must become visible.
        waitUntil { activity.findViewById<TextView>(R.id.text_view_no_messages).visibility == View.VISIBLE }
    }

    @Test
    fun newMessageIsStored() {
        val activity = launch()
        activity.store(Message(title = "Hello", text = "World"))
        activity.findViewById<FloatingActionButton>(R.id.fabAddMessage).performClick()
        // The add dialog's fragment is shown under the empty tag.
        waitUntil { activity.dialog("")?.isShowing == true }
        val dialog = activity.dialog("")!!
        // Empty fields leave save disabled.
        assertFalse(dialog.save().isEnabled)
        dialog.field(R.id.editTextDialogTitle).setText("Hello")
        dialog.field(R.id.editTextDialogText).setText("Again")
        idle()
        // Hello is already stored, so the repeated title is flagged and save stays off.
        assertEquals(activity.getString(R.string.error_messagedialog_titlerepeated),
                dialog.findViewById<TextInputLayout>(R.id.textInputLayoutDialogTitle)!!.error)
        assertFalse(dialog.save().isEnabled)
        dialog.field(R.id.editTextDialogTitle).setText("Other")
        idle()
        // Both entries are five characters long, so the 100-character counter drops to 95, just as
        // the quick message's two characters give 98.
        assertEquals("95/100", dialog.findViewById<TextView>(R.id.textViewDialogCounter)!!.text.toString())
        assertTrue(dialog.save().isEnabled)
        dialog.save().performClick()
        // The new row reaches the list asynchronously, so the test polls for two entries.
        waitUntil { activity.shown().size == 2 }
        assertEquals("Again", activity.shown().first { it.title == "Other" }.text)
        assertEquals(activity.getString(R.string.message_messageadded), activity.snackbarText())
    }

    @Test
    fun editReplacesTheMessage() {
        val activity = launch()
        activity.store(Message(title = "Hello", text = "World"))
        val id = activity.shown()[0].id
        // Edit opens the same dialog, filled from the row.
        activity.rowMenu(0, R.id.menuitem_message_edit)
        val dialog = activity.dialog("")!!
        assertEquals("Hello", dialog.field(R.id.editTextDialogTitle).text.toString())
        assertEquals("World", dialog.field(R.id.editTextDialogText).text.toString())
        dialog.field(R.id.editTextDialogText).setText("Moon")
        // Keeping the title is allowed when editing the message that already has it.
        assertTrue(dialog.save().isEnabled)
        dialog.save().performClick()
        waitUntil { activity.shown()[0].text == "Moon" }
        // A single entry with the original id shows that the row was replaced, not added.
        assertEquals(listOf(Message(id, "Hello", "Moon")), activity.shown())
    }

    @Test
    fun deleteRemovesTheMessage() {
        val activity = launch()
        activity.store(Message(title = "Hello", text = "World"))
        activity.rowMenu(0, R.id.menuitem_message_delete)
        waitUntil { activity.shown().isEmpty() }
        assertEquals(activity.getString(R.string.message_messageadeleted), activity.snackbarText())
    }

    @Test
    fun sendWritesTheMessageToTheDisplay() {
        val display = StandInDisplay()
        val activity = connected(display)
        activity.store(Message(title = "Hello", text = "World"))
        activity.rowMenu(0, R.id.menuitem_message_send)
        // The display gets M, the message text and three spaces; the title is not sent.
        waitUntil { display.messages == listOf("MWorld   ") }
    }

    @Test
    fun quickMessageIsSent() {
        val display = StandInDisplay()
        val activity = connected(display)
        activity.clickMenu(R.id.menuitem_main_quickmessage)
        // The quick-message dialog is shown under the quickmessage tag, separate from the stored
        // messages' dialog.
        val dialog = activity.dialog("quickmessage")!!
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        dialog.field(R.id.quickMessageBody).setText("Hi")
        assertEquals("98/100", dialog.findViewById<TextView>(R.id.quickMessageCounter)!!.text.toString())
        // Leaving the app and coming back keeps the typed text sendable.
        with(InstrumentationRegistry.getInstrumentation()) {
            callActivityOnPause(activity); callActivityOnStop(activity)
            callActivityOnRestart(activity); callActivityOnStart(activity); callActivityOnResume(activity)
        }
        idle()
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The same three-space padding as when a stored message is sent.
        waitUntil { display.messages == listOf("MHi   ") }
    }
}
