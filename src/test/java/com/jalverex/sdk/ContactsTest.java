/*
 * Drives the public contact-creation and survey calls against the standIn server, then reads back
 * what the server stored for each contact. Every creation reports through the one callback,
 * record, which appends the new contact, or null for a failure, to created; tests wait on that
 * list's size and then look each contact up on the server by its ID. profile() builds a two-field
 * form whose serialised JSON must equal PROFILE_JSON, both when it is stored as a survey and when
 * it travels with a chat opened from the side tab. Survey results arrive through recordSurvey as
 * "contactId success" strings.
 */
package com.jalverex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jalverex.sdk.internal.JalverexChatActivity;
import com.jalverex.sdk.model.datacollection.JalverexDataCollection;
import com.jalverex.sdk.model.datacollection.JalverexDataCollectionField;
import com.jalverex.sdk.model.datacollection.JalverexDataCollectionForm;
import com.jalverex.standin.StandIn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Weblead, call-back-now and other contacts, surveys, data collection, against the stand-in. */
public class ContactsTest extends SdkTestCase {
    /** Created contacts, and null for each failed creation, in the order the callbacks came. */
    private final List<JalverexContact> created = new ArrayList<>();
    /**
     * Survey callback results as "<contactId> <success>", in arrival order, so a single equality
     * check covers both values.
     */
    private final List<String> surveys = new ArrayList<>();

    /**
     * Shared by every creation call in a test. The three creations in the first test need not
     * finish in the order they were started, which is why that test sorts what it reads back.
     */
    private final Jalverex.JalverexContactCreationCallback record = new Jalverex.JalverexContactCreationCallback() {
        @Override
        public void onCreationSuccess(JalverexContact contact) {
            created.add(contact);
        }

        @Override
        public void onCreationFailure() {
            // The null entry keeps a failure counted, so a wait on the list's size also ends on a
            // failure, and the failing slot can be checked for null.
            created.add(null);
        }
    };

    private final Jalverex.JalverexSurveyCallback recordSurvey = (contactId, success) -> surveys.add(contactId + " " + success);

    /**
     * Builds a single-form data collection. PROFILE_JSON shows how the last two constructor
     * arguments serialise: the email field, passed false, true, gets "checked":true, and the nick
     * field, passed true, false, gets "visible":true.
     */
    private static JalverexDataCollection profile() {
        JalverexDataCollectionForm form = new JalverexDataCollectionForm();
        form.name = "Profile";
        form.description = "About you";
        form.addField(new JalverexDataCollectionField("email", JalverexValues.JalverexDataCollectionFieldTypeEmail, "ann@example.com", "Your email", false, true));
        JalverexDataCollectionField nick = new JalverexDataCollectionField("nick", JalverexValues.JalverexDataCollectionFieldTypeNickname, "Ann", null, true, false);
        // Switching secure off is what adds "secure":false to the nick entry; the email field
        // keeps its default and gets no secure key.
        nick.setSecure(false);
        form.addField(nick);
        JalverexDataCollection dc = new JalverexDataCollection();
        dc.addForm(form);
        return dc;
    }

    /** As JalverexDataCollection serialises profile(): keys left out when null or false, "secure" only when off. */
    private static final String PROFILE_JSON = "[{\"name\":\"Profile\",\"desc\":\"About you\",\"data\":["
            + "{\"name\":\"email\",\"type\":\"email\",\"desc\":\"Your email\",\"value\":\"ann@example.com\",\"checked\":true},"
            + "{\"name\":\"nick\",\"type\":\"nickname\",\"value\":\"Ann\",\"visible\":true,\"secure\":false}]}]";

    @Test
    public void webleadCallBackNowAndOtherContactsAreStoredWithTheirTypeAndUri() throws Exception {
        startSdk();
        // The three creations all pass a null first argument and go out without waiting for each
        // other; each reports through record.
        Jalverex.createWeblead(null, "ann@example.com", record);
        Jalverex.createCallBackNow(null, "+390551234", record);
        // This JSON carries its own "type" of callback, which the stored contact must show in
        // place of the voicemail passed as the call's type.
        Jalverex.createContact(null, "voicemail", new JSONObject().put("uri", "sip:ann@example.com").put("type", "callback"), record);
        waitFor("three contacts", 15000, () -> created.size() == 3);

        List<String> stored = new ArrayList<>();
        for (JalverexContact contact : created) {
            // Reads the server's record of each contact by the ID the SDK returned and reduces it
            // to "type uri".
            StandIn.Contact k = standIn.contact(contact.contactID);
            stored.add(k.type + " " + k.uri);
        }
        // A null comparator sorts in natural String order, so the expected list has a fixed order
        // whichever callback came first.
        stored.sort(null);
        // The caller's "type" overrides the one the call gives.
        assertEquals(List.of("callback sip:ann@example.com", "cbn +390551234", "weblead ann@example.com"), stored);
        // No chat: none becomes the current contact, none logs in to the chat server.
        assertNull(Jalverex.getContact());
        assertTrue(standIn.console().fromVisitor(null).isEmpty());

        standIn.campaign("demo", "1").openingHours = new JSONObject(); // closed from now on: new_contact answers 412
        Jalverex.createWeblead(null, "bob@example.com", record);
        waitFor("refused", 15000, () -> created.size() == 4);
        // The fourth callback is the failure path, which record stores as null.
        assertNull(created.get(3));
    }

    @Test
    public void aSurveyIsStoredForItsContactAndARefusedOneReportsFailure() throws Exception {
        startSdk();
        // A null JSON payload is accepted here; only the new contact's ID is needed for the survey
        // that follows.
        Jalverex.createContact(null, "survey", null, record);
        waitFor("contact", 15000, () -> created.size() == 1);
        String cid = created.get(0).contactID;

        Jalverex.storeSurvey(cid, profile(), recordSurvey);
        waitFor("survey stored", 15000, () -> surveys.size() == 1);
        assertEquals(cid + " true", surveys.get(0));
        // The stored survey is compared as a string, so key order and every left-out key must
        // match PROFILE_JSON exactly.
        assertEquals(PROFILE_JSON, standIn.contact(cid).survey.toString());

        // An unknown contact ID with no data must still call back, with the ID as passed in and
        // false.
        Jalverex.storeSurvey("nosuchcontact", null, recordSurvey);
        waitFor("survey refused", 15000, () -> surveys.size() == 2);
        assertEquals("nosuchcontact false", surveys.get(1));
    }

    @Test
    public void theDataCollectionSetByTheHostGoesWithTheChatTheSideTabCreates() throws Exception {
        // An agent is put online before the SDK starts; the side-tab wait below depends on it.
        standIn.console().online("demo", "1", "agent1", "Anna", null, false);
        // Set before startSdk, so the collection is already held when the side tab later creates
        // the chat.
        Jalverex.setDataCollection(profile());
        startSdk();
        waitFor("side tab", 15000, () -> host.get().findViewById(R.id.right_middle) != null);
        ((View) host.get().findViewById(R.id.right_middle).getParent()).performClick(); // the tab around its label
        // The chat screen is only started and shut down again; what is checked is the contact its
        // opening created.
        startedActivity(JalverexChatActivity.class).pause().stop().destroy();
        // The SDK's current contact is the server's latest, so the checks below concern the chat
        // the tab made.
        assertEquals(Jalverex.getContact().contactID, standIn.lastContact().id);

        StandIn.Contact k = standIn.lastContact();
        assertEquals("chat", k.type);
        // The collection goes in the new contact's body under "data" as the same JSON string a
        // stored survey has.
        assertEquals(PROFILE_JSON, k.body.getString("data"));
        // The nickname field's value becomes the contact's nick.
        assertEquals("Ann", k.nick);
        // No uri was given anywhere, so the chat contact's body must have no uri key.
        assertFalse(k.body.has("uri"));
    }
}
