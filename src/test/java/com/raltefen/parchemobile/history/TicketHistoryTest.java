/*
 * Drives the drawer's ticket history screen against the running test server. After logging in, the
 * first test opens the list and checks each row's fields, tap-to-expand details, newest-first
 * order, paging and pull to refresh. The second test stops the server to bring up the error view.
 * It then starts a new server and writes the earlier auth token into that server's user record, so
 * Try again can succeed. The helpers find a row by its visible ticket number, then climb from the
 * matching text view up to the list's direct child, which is the row itself.
 */
package com.raltefen.parchemobile.history;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.raltefen.parchemobile.JobTest;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.main.MainDrawerActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import parche.server.ValetServer;

import static com.raltefen.parchemobile.settings.SettingsTest.openDrawerItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 43: the drawer's Ticket History lists Dana's closed tickets from the server stand-in. */
public class TicketHistoryTest extends JobTest {
    private MainDrawerActivity main;
    private RecyclerView list;

    /**
     * The list may not exist right after the drawer item is chosen, so this polls until it does,
     * and only then stores it.
     */
    private void openHistory() {
        main = openDrawerItem(R.string.ticket_history_title);
        waitFor(() -> main.findViewById(R.id.tickets_list) != null);
        list = main.findViewById(R.id.tickets_list);
    }

    /** The list row that shows this ticket number, once the list has laid it out. */
    private View row(String id) {
        // Returns null while the ticket is not laid out, which lets waitFor callers poll on it.
        // Otherwise it walks up parents until it reaches the list's direct child.
        View text = find(list, id);
        if (text == null) return null;
        while (text.getParent() != list) text = (View) text.getParent();
        return text;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsClosedTicketsPageByPageExpandsRowsAndRefreshesFromPageOne() throws Exception {
        logIn("dana@example.com", "parking123");
        openHistory();
        waitFor(() -> row("#33CHI0101") != null);
        View plain = row("#33CHI0101");
        assertEquals("Wicker Park Tavern", text(plain, R.id.location_name));
        assertEquals("$12.00", text(plain, R.id.total_paid));
        assertEquals("3.5H", text(plain, R.id.duration));
        // Dates must be three two-digit groups separated by slashes, and hours must look like h:mm
        // with any suffix. The checks therefore hold whatever the clock's values or 12/24-hour
        // setting.
        for (int id : new int[]{R.id.start_date, R.id.end_date}) assertTrue(text(plain, id).matches("\\d\\d/\\d\\d/\\d\\d"));
        for (int id : new int[]{R.id.start_hour, R.id.end_hour}) assertTrue(text(plain, id).matches("\\d+:\\d\\d.*"));
        // A tap shows the ticket's type, service charge and tip.
        int at = list.getChildAdapterPosition(plain);
        // The tip line is not shown before the tap. After the tap the expanded part can fall below
        // the visible area, so each poll scrolls to the next position before searching.
        assertNull(find(list, "Tip: $2.00"));
        plain.performClick();
        waitFor(() -> {
            list.scrollToPosition(at + 1);
            return find(list, "Tip: $2.00") != null;
        });
        assertTrue(find(list, "Ticket type: Standard").isShown());
        assertTrue(find(list, "Service charge: $1.00").isShown());

        // Newest first: the overnight ticket shows its latest stay; a tap lists the earlier one.
        waitFor(() -> {
            list.scrollToPosition(0);
            return row("#12CHI0103") != null;
        });
        View overnight = row("#12CHI0103");
        // The newest ticket sits at adapter position 1, the same slot the refresh check below
        // expects for the first row.
        assertEquals(1, list.getChildAdapterPosition(overnight));
        assertEquals("Hotel Ames", text(overnight, R.id.location_name));
        assertEquals("1.0H", text(overnight, R.id.duration));
        // Only the latest stay's duration shows until the tap reveals the earlier 1.2H stay.
        assertNull(find(list, "1.2H"));
        overnight.performClick();
        waitFor(() -> find(list, "1.2H") != null);
        assertTrue(find(list, "1.2H").isShown());

        // Scrolling down loads the next page, until the server's next is empty.
        waitFor(() -> {
            // Each poll scrolls to the last item, which makes the list ask for the next page until
            // the oldest expected ticket appears.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return row("#12CHI0101") != null;
        });
        assertTrue(row("#7CHI0101") != null);
        int last = list.getAdapter().getItemCount() - 1;
        // View type 5 is the loading row; since it is absent at the end, paging has stopped.
        assertNotEquals(5, list.getAdapter().getItemViewType(last)); // no loading row at the end

        // The overnight car is parked again; pulling to refresh shows page 1 anew without it.
        valetMoves("12CHI0103", "Checked In");
        // Moving the ticket back to Checked In removes it from the closed tickets on the server.
        // SwipeRefreshLayout keeps its refresh listener in a private field, so the test reads it
        // by reflection and calls onRefresh directly, as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        list.scrollToPosition(0);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.tickets_list_container))).onRefresh();
        // The wait ends only when the first ticket is back at position 1. That shows the list was
        // rebuilt from page 1, not appended to.
        waitFor(() -> row("#33CHI0101") != null && list.getChildAdapterPosition(row("#33CHI0101")) == 1);
        assertNull(row("#12CHI0103"));
    }

    @Test
    public void failedLoadShowsTheErrorViewAndTryAgainReloads() throws Exception {
        // The token is read before the server stops so that it can be planted in the new server
        // later.
        String key = logIn("dana@example.com", "parking123").getAuthToken(RuntimeEnvironment.getApplication());
        server.stop();
        openHistory();
        View error = main.findViewById(R.id.error_view);
        waitFor(error::isShown);
        // While the error shows, the list container is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tickets_list_container).getVisibility());

        // The server is back (a fresh stand-in that knows Dana's key) and Try again loads page 1.
        server = ValetServer.start(ValetServer.DEFAULT_PORT);
        // The new server's users map is reached by reflection. The matching user's token field is
        // overwritten so that the token the app still holds is accepted.
        for (Object user : ((Map<?, ?>) field(field(server, "backend"), "users")).values()) {
            if ("dana@example.com".equals(field(user, "email"))) {
                Field token = user.getClass().getDeclaredField("token");
                token.setAccessible(true);
                token.set(user, key);
            }
        }
        main.findViewById(R.id.try_again).performClick();
        waitFor(() -> row("#33CHI0101") != null);
        assertTrue(row("#33CHI0101").isShown());
        assertFalse(error.isShown());
    }
}
