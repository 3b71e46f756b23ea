/*
 * Exercises the SDK's side tab under Robolectric against the standIn server. A test first puts an
 * agent online through the server console, then calls startObserved, which installs callbacks,
 * starts the SDK and waits for onNewAgentData. The test then checks the manager's side-tab flag
 * and the tab view in an activity. The hasAgent and queue fields are written by that callback and
 * read by the tests, so startObserved must come before any assertion on them. loggedEvents reads
 * back the ev values the server received on /log.
 */
package com.jalverex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jalverex.sdk.model.JalverexConversation;
import com.jalverex.standin.StandIn;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Stop, agent availability, the side tab and its logging, the lifecycle hooks of JalverexActivity. */
public class SideTabTest extends SdkTestCase {
    /**
     * Boxed so that null can mean the callback has not fired yet; startObserved polls until it is
     * non-null.
     */
    private Boolean hasAgent;
    /**
     * -1 marks that no agent data has arrived, which keeps it apart from a reported count of 0.
     */
    private int queue = -1;

    /**
     * The callbacks are set before startSdk so the first agent-data notification cannot be missed.
     * It waits up to 15 s for that notification, then idles 500 ms before the tests assert.
     */
    private void startObserved() {
        Jalverex.manager().setCallbacks(new Jalverex.JalverexCallbacks() {
            @Override
            public void onNewAgentData(boolean agent, int count, JSONObject data) {
                hasAgent = agent;
                queue = count;
            }

            @Override
            public void onPersistence(JalverexConversation conversation, JalverexContact contact, boolean success) {
            }
        });
        startSdk();
        waitFor("agent data", 15000, () -> hasAgent != null);
        idleFor(500);
    }

    /**
     * Maps every /log request the server received, in the order stored, to its ev query parameter.
     */
    private List<String> loggedEvents() {
        return standIn.requests("/log").stream().map(r -> r.query.get("ev")).collect(Collectors.toList());
    }

    /**
     * The tab is found by R.id.right_middle in the activity's view tree, so null means no tab is
     * attached there.
     */
    private View tabIn(ActivityController<?> activity) {
        return activity.get().findViewById(R.id.right_middle);
    }

    @Test
    public void anOnlineAgentShowsTheTabUntilTheHostHidesIt() {
        // Arguments are account "demo", service "1", agent id "agent1", nick "Anna", no avatar and
        // not a bot.
        standIn.console().online("demo", "1", "agent1", "Anna", null, false);
        startObserved();
        assertTrue(hasAgent);
        // With one agent online, the count passed to onNewAgentData is expected to be 1.
        assertEquals(1, queue);
        assertTrue(Jalverex.manager().isShowingSideTab());
        assertNotNull(tabIn(host));
        // Showing the tab is logged as ev=1, the same value the custom button's shown state logs
        // below. The log request is asynchronous, so the test polls for it.
        waitFor("ev=1 logged", 5000, () -> loggedEvents().contains("1"));

        Jalverex.hideSideTab();
        idleFor(200);
        assertFalse(Jalverex.manager().isShowingSideTab());
    }

    @Test
    public void stoppingTheSdkTakesTheTabAway() {
        standIn.console().online("demo", "1", "agent1", "Anna", null, false);
        startObserved();
        assertNotNull(tabIn(host));
        Jalverex.stop();
        idleFor(300);
        assertNull(tabIn(host));
    }

    @Test
    public void noAgentNoTab() {
        // No agent was put online, so the callback reports false with a count of 0.
        startObserved();
        assertFalse(hasAgent);
        assertEquals(0, queue);
        assertFalse(Jalverex.manager().isShowingSideTab());
    }

    @Test
    public void aBlockedTabNeverShows() {
        standIn.console().online("demo", "1", "agent1", "Anna", null, false);
        // The block is set before the start, so hasAgent is true but the tab still never shows.
        Jalverex.setBlockSideButton(true);
        startObserved();
        assertTrue(hasAgent);
        assertFalse(Jalverex.manager().isShowingSideTab());
    }

    @Test
    public void customEngagementButtonStatesAreLogged() {
        startObserved();
        // Events logged earlier, for example during start, are counted here so that only the two
        // new ones are checked.
        int before = loggedEvents().size();
        Jalverex.notifyCustomEngagementButtonShown();
        Jalverex.notifyCustomEngagementButtonHidden();
        // Two requests in flight at once may reach the server in either order.
        waitFor("ev=1 and ev=0", 5000, () -> loggedEvents().subList(before, loggedEvents().size()).containsAll(List.of("1", "0")));
    }

    @Test
    public void theTabFollowsTheActivityTheUserSees() {
        standIn.console().online("demo", "1", "agent1", "Anna", null, false);
        startObserved();
        // setup() creates, starts and resumes a second HostActivity. The manager must switch to it
        // and put the tab there.
        ActivityController<HostActivity> second = Robolectric.buildActivity(HostActivity.class).setup();
        idleFor(500);
        assertSame(second.get(), Jalverex.manager().getCurrentActivity());
        assertNotNull(tabIn(second));
        second.pause().stop().destroy();
    }
}
