/*
 * Robolectric tests that drive the call-history tab against a RelayUser whose state holds alice's
 * calls, checking both the rows on screen and the ids left in that state. Helpers open the tab,
 * wait for a row count, lay out the RecyclerView so rows are bound, and reach the ItemTouchHelper
 * callback and the screen's action mode by reflection to act out swipes and menu taps. Deletions
 * are checked only after the main looper clock has moved past the undo bar, and then against
 * standInIds(). Every test must assign user, because the @After method stops it.
 */
package org.fenvavia.imsdroid.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import fr.drasatra.canvrs.R;
import fr.drasatra.engine.Engine;
import fr.drasatra.djanah.TestHost;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.fenvavia.imsdroid.CallHistory.service.CallHistoryThreadPool;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreenTabHistorySyncTest {
    /**
     * Set by open() or directly by a test; stopStandIns dereferences it, so it must be non-null by
     * the end of every test.
     */
    private RelayUser user;
    /**
     * Reassigned by showHistory, so after navigating away and back it points at the new screen
     * instance.
     */
    private ScreenTabHistorySync screen;
    private RecyclerView list;

    @After
    public void stopStandIns() {
        // Throws if a test never assigned user.
        user.stop();
    }

    /**
     * alice signed in, with calls of these types an hour apart on the stand-in, opens the history
     * tab and sees them all.
     */
    private void open(String... callTypes) throws Exception {
        // The user name here is the login the screen signs in with, so it must match the account
        // whose calls are seeded below.
        user = new RelayUser("alice");
        for (int i = 0; i < callTypes.length; i++) {
            // The index sets both the number and the time: open("incomingCalls", "outgoingCalls")
            // adds 060000000 at 1600000000 and 060000001 at 1600003600, so the last type given is
            // the newest call and shows as row 0.
            user.state.addCall(callTypes[i], "06000000" + i, 1600000000L + 3600 * i);
        }
        showHistory();
        // With no call types, n is 0 and this waits for the empty view instead of a row count.
        shows(callTypes.length);
    }

    private void showHistory() {
        Engine.getInstance().getScreenService().show(ScreenTabHistorySync.class);
        // The screen service shows the tab, and TestHost reports whatever screen is now current.
        // The list is looked up on that instance, not on an earlier one.
        screen = (ScreenTabHistorySync) TestHost.currentScreen();
        list = screen.findViewById(R.id.screen_tab_history_recyclerview);
    }

    /**
     * Waits until the list holds n rows, or shows the empty view for 0.
     */
    private void shows(int n) throws Exception {
        // For 0 the list may be hidden, so only the empty view is checked. Otherwise the list must
        // be visible and hold exactly n items, so a partial refresh keeps the wait going.
        TestHost.await(() -> n == 0 ? screen.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE
                : list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == n);
    }

    private View row(int position) {
        // RecyclerView binds view holders only after measure and layout. Without this,
        // findViewHolderForAdapterPosition returns null. 2000 px tall leaves room for positions as
        // far down as 16 in the 18-row test.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
        // Null, and so an exception, if the position is not among the laid-out rows.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private int icon(int position) {
        // Compares by the resource id the drawable was created from, so tests can assert against
        // R.drawable constants.
        return shadowOf(((ImageView) row(position).findViewById(R.id.screen_tab_history_item_av_imageView_type))
                .getDrawable()).getCreatedFromResId();
    }

    /**
     * The swipe gesture's outcome, as ItemTouchHelper reports it to the screen's callback.
     */
    private void swipe(int position) {
        // Stays null if no ItemTouchHelper is attached, and then the reflective read below fails.
        ItemTouchHelper helper = null;
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            // ItemTouchHelper adds itself as an item decoration when attached to a RecyclerView,
            // so the decorations are where to find it. If more than one were attached, the last
            // would win.
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                helper = (ItemTouchHelper) list.getItemDecorationAt(i);
            }
        }
        // mCallback is private in ItemTouchHelper, so it is read by reflection. This skips the
        // drag and animation and hands the screen's callback the finished swipe directly.
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(helper, "mCallback");
        callback.onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
        // Runs the work the swipe posted, such as the adapter removal and the undo bar, before the
        // test inspects the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The undo bar times out.
     */
    private void closeUndoBar() {
        // Advances the main looper clock by five seconds. The tests call this before they expect a
        // deletion to reach the relay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private void action(int id) {
        // Only set once a long press has started selection, so a test must long-press a row before
        // calling action().
        ActionMode mode = ReflectionHelpers.getField(screen, "actionMode");
        // Fires the menu item as if tapped, through the same callback the toolbar would use.
        mode.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> standInIds() {
        // Ids in the relay state's order, oldest first here: open() adds calls in order, so get(1)
        // of two calls is the newest, shown at row 0.
        return user.state.historyIds();
    }

    @Test
    public void listsTheCallsNewestFirstAndRefreshesByItself() throws Exception {
        // Starts with no calls, so this first waits for the empty view. The calls added next
        // arrive only through polling.
        open();
        // Registering 0472159386 as a contact makes its row show the contact name and hide the
        // add-contact icon, while 0699887766 stays unknown.
        user.state.contactList.add(Map.of("name", "Dominique Lefort", "main_phone", "0472159386"));
        user.state.contacts.add("0472159386");
        // The missed outgoing call is an hour later, so it is expected at row 0 and this incoming
        // call at row 1.
        user.state.addCall("incomingCalls", "0472159386", 1600000000L);
        user.state.addCall("missedOutgoingCalls", "0699887766", 1600003600L);
        // polled as the sign-in starts it (ScreenLogin.startServices), every second here
        CallHistoryThreadPool.getInstance().launchPeriodically(1);
        shows(2);
        assertEquals("0699887766", text(0, R.id.screen_tab_history_item_av_textView_remote));
        assertTrue(text(0, R.id.screen_tab_history_item_av_textView_date).startsWith("13/09/2020 "));
        assertEquals(R.drawable.ic_picto_appel_sortant_manque_oldschool, icon(0));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.screen_tab_history_item_av_imageView_add_contact).getVisibility());
        assertEquals("Dominique Lefort", text(1, R.id.screen_tab_history_item_av_textView_remote));
        assertEquals(R.drawable.ic_picto_appel_entrant_oldschool, icon(1));
        assertEquals(View.GONE, row(1).findViewById(R.id.screen_tab_history_item_av_imageView_add_contact).getVisibility());
    }

    @Test
    public void tappingARowCallsItsNumberWithTextOnlyForTheAudioTextPrefix() throws Exception {
        // Built without open(): callFromHistory waits for the dialer itself before showing the
        // history.
        user = new RelayUser("alice");
        user.state.addCall("incomingCalls", "0612345678", 1600000000L);
        user.state.addCall("outgoingCalls", "0800123456", 1600003600L);
        // Row 0 is the newer outgoing call to 0800123456, expected with media "audio text"; row 1,
        // 0612345678, with "audio video text".
        callFromHistory(0);
        TestHost.await(() -> user.sip.saw("INVITE 0800123456 audio text") && user.sip.saw("ANSWERED"));
        // The call must end so the app returns to the dialer, which the next callFromHistory waits
        // for.
        user.sip.hangUp();
        callFromHistory(1);
        TestHost.await(() -> user.sip.saw("INVITE 0612345678 audio video text"));
    }

    private void callFromHistory(int position) throws Exception {
        // Placing a call leaves the history for ScreenAV, so each call first waits to be back on
        // the dialer.
        TestHost.await(() -> TestHost.currentScreen() instanceof ScreenTabDialer);
        showHistory();
        shows(2);
        row(position).performClick();
        TestHost.await(() -> TestHost.currentScreen() instanceof ScreenAV);
    }

    @Test
    public void swipeDeletesOnTheStandInOnceTheUndoBarCloses() throws Exception {
        open("incomingCalls", "outgoingCalls");
        String newest = standInIds().get(1);
        swipe(0);
        // The row leaves the adapter at once, before anything is sent.
        assertEquals(1, list.getAdapter().getItemCount());
        screen.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        closeUndoBar();
        // Undo restores the row; closing the bar afterwards must not delete it.
        shows(2);
        assertEquals(2, standInIds().size());

        swipe(0);
        closeUndoBar();
        TestHost.await(() -> !standInIds().contains(newest));
        shows(1);
    }

    @Test
    public void aFailedDeleteShowsItsMessageAndKeepsTheRow() throws Exception {
        open("incomingCalls");
        // One matching request is made to fail with status 500, so the deletion fails. The failure
        // toast must appear, and the row must stay on screen and on the relay.
        user.relay.fail("history/2020", 500);
        swipe(0);
        closeUndoBar();
        TestHost.await(() -> screen.getString(R.string.unable_delete_entry).equals(ShadowToast.getTextOfLatestToast()));
        shows(1);
        assertEquals(1, standInIds().size());
    }

    @Test
    public void longPressSelectsAndDeleteRemovesTheSelectedRows() throws Exception {
        open("incomingCalls", "outgoingCalls", "missedCalls", "failedCalls");
        // With four calls, rows 0, 1 and 3 hold ids 3, 2 and 0, so the unselected row 2 holds id 1
        // and is the only one kept.
        String kept = standInIds().get(1);
        row(0).performLongClick();
        row(1).performClick();
        row(3).performClick();
        // The rows leave the list at once; the relay is changed only after the undo bar closes.
        action(R.id.action_delete);
        assertEquals(1, list.getAdapter().getItemCount());
        closeUndoBar();
        TestHost.await(() -> standInIds().equals(Collections.singletonList(kept)));
        // The kept call plus one new call gives 2 rows once polling runs.
        followsTheStandIn(2);
    }

    @Test
    public void aSelectedRowWhoseDeleteFailsComesBackAlone() throws Exception {
        open("incomingCalls", "outgoingCalls", "missedCalls");
        // Taken before deleting; rows 0 and 2 hold ids 2 and 0.
        List<String> ids = standInIds();
        // One of the two deletions is made to fail. The expected remainder ids[0..1] shows that id
        // 2 is deleted and the row for id 0 returns, with a failure toast.
        user.relay.fail("12:26:40", 500);
        row(0).performLongClick();
        row(2).performClick();
        action(R.id.action_delete);
        closeUndoBar();
        TestHost.await(() -> standInIds().equals(ids.subList(0, 2)));
        TestHost.await(() -> screen.getString(R.string.unable_delete_entry).equals(ShadowToast.getTextOfLatestToast()));
        shows(2);
    }

    @Test
    public void anUndoneSelectionComesBackInOrder() throws Exception {
        // 18 rows, so the selection spans positions far apart and the undo must reinsert each one
        // at its own place.
        String[] calls = new String[18];
        Arrays.fill(calls, "incomingCalls");
        open(calls);
        String row16 = text(16, R.id.screen_tab_history_item_av_textView_remote);
        row(1).performLongClick();
        row(16).performClick();
        action(R.id.action_delete);
        screen.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Rows 1 and 16 are removed and then restored. Had the restore appended rows or put them
        // back in the wrong order, row 16 would show a different number.
        assertEquals(row16, text(16, R.id.screen_tab_history_item_av_textView_remote));
    }

    @Test
    public void longPressAfterAnUndoneSwipeSelectsThePressedRow() throws Exception {
        String[] calls = new String[10];
        Arrays.fill(calls, "incomingCalls");
        open(calls);
        swipe(0);
        // Rows 8 and 9 are bound while row 0 is gone, so their holders carry positions shifted by
        // one until the undo.
        row(8); // rows not shown before are bound now, at the positions they have while the swiped row is away
        screen.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        row(9).performLongClick();
        // The selection must hold the call shown at the pressed row, not the one at that row's
        // stale position.
        assertEquals(text(9, R.id.screen_tab_history_item_av_textView_remote),
                screen.adapter.getSelectedItems().get(0).getCallNumberToDisplay());
    }

    @Test
    public void aVolumeKeyLeavesTheScreenShown() throws Exception {
        open("incomingCalls");
        // A volume key must not leave or close the history screen.
        screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertSame(screen, TestHost.currentScreen());
    }

    @Test
    public void theListFollowsTheStandInAfterACancelledSelection() throws Exception {
        open("incomingCalls");
        // Long press starts selection and the tap on the same row deselects it, which leaves
        // selection mode empty.
        row(0).performLongClick();
        row(0).performClick();
        // Polling must still update the list once selection has ended.
        followsTheStandIn(2);
    }

    /**
     * A call added on the stand-in reaches the list with the next poll.
     */
    private void followsTheStandIn(int rows) throws Exception {
        // 1600100000 is later than any call open() adds, so this call becomes the newest row.
        user.state.addCall("incomingCalls", "0612345678", 1600100000L);
        CallHistoryThreadPool.getInstance().launchPeriodically(1);
        shows(rows);
    }

    @Test
    public void deletingWithEveryRowSelectedAsksThenClearsTheHistory() throws Exception {
        open("incomingCalls", "outgoingCalls");
        row(0).performLongClick();
        // Long press first, since action() needs the action mode.
        action(R.id.action_select_all);
        action(R.id.action_delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With every row selected, delete asks for confirmation with this message instead of
        // removing rows behind an undo bar.
        assertEquals(screen.getString(R.string.clear_call_history), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.await(() -> standInIds().isEmpty());
        // Confirming clears the relay history, and the screen ends on the empty view.
        shows(0);
    }
}
