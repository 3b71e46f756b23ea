/*
 * Robolectric tests that run the chat screen's attachment flow against standIn. In the visitor
 * flow, the test picks a file through a faked ACTION_OPEN_DOCUMENT result and confirms it. It then
 * follows the bubble's progress and retry views and inspects the multipart request recorded at
 * /attach and the events the console receives. In the agent flow, a file arrives in the chat and
 * opens on tap, and the public sendAttachment API sends an already hosted file. chatWithAgent
 * fills the shared chat and cid fields that every test and helper relies on, and each test
 * destroys its activity at the end.
 */
package com.jalverex.sdk;

import static com.jalverex.sdk.BotTest.find;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import com.jalverex.sdk.internal.JalverexChatActivity;
import com.jalverex.standin.StandIn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Attachments: picked in the chat screen, uploaded and sent; a failed upload retried; the agent's file; the API. */
public class AttachmentTest extends SdkTestCase {
    /**
     * Set by chatWithAgent; bubble, tapRow, dialog and pick all read the screen through
     * chat.get().
     */
    private ActivityController<JalverexChatActivity> chat;
    private String cid;

    /**
     * Opens a chat with agent1 joined. The join is sent only after the visitor's vvcreq request
     * has reached the console, and the method returns only once the contact reports an agent.
     */
    private void chatWithAgent() {
        standIn.console().online("demo", "1", "agent1", "Anna", null, false);
        startSdk();
        Jalverex.createChat(null);
        chat = startedActivity(JalverexChatActivity.class);
        cid = Jalverex.getContact().contactID;
        waitFor("capabilities asked", 15000, () -> standIn.console().fromVisitor(cid).stream().anyMatch(v -> "vvcreq".equals(v.code)));
        idleFor(300);
        standIn.console().join(cid, "agent1");
        waitFor("agent joined", 15000, () -> Jalverex.getContact().getAgent() != null);
        idleFor(300);
    }

    /** The bubble (attachmentViewContainer) of the attachment shown with this text, waiting for it. */
    private View bubble(String text) {
        // A one-element array lets the polling lambda hand the found label out, since a lambda may
        // only capture effectively final locals.
        View[] label = new View[1];
        // A label counts only when it has the attachment text id, is shown, and holds exactly this
        // text; contentEquals compares the CharSequence without needing toString.
        waitFor("'" + text + "' shown", 15000, () -> (label[0] = find(chat.get().getWindow().getDecorView(),
                v -> v.getId() == R.id.attachmentTextView && v.isShown() && text.contentEquals(((TextView) v).getText()))) != null);
        // The label's parent is the bubble, so callers can look up the progress and retry views
        // inside it with findViewById.
        return (View) label[0].getParent();
    }

    private static boolean shows(View bubble, int id) {
        return bubble.findViewById(id).isShown();
    }

    /** Taps the chat list's row holding this view, as the user's finger would. */
    private void tapRow(View inRow) {
        ListView list = chat.get().findViewById(R.id.tableView);
        // getPositionForView gives the adapter position, but getChildAt counts only visible rows,
        // so the first visible position is subtracted: position 7 with row 5 first on screen is
        // child 2.
        int position = list.getPositionForView(inRow);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        idleFor(100);
    }

    private AlertDialog dialog(String message) {
        // Gives the dialog time to show before the latest one is read. A different message fails
        // the assertion, so the caller never presses a button on the wrong dialog.
        idleFor(100);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(d).getMessage().toString());
        return d;
    }

    /** The user taps the attachment button, picks "Documents", and the picker hands back the file. */
    private void pick(Uri file) throws Exception {
        // Registers a document picker with an OPEN_DOCUMENT filter for any type. This lets an
        // intent with the default and openable categories resolve under Robolectric's package
        // manager.
        ComponentName picker = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addDataType("*/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(picker, filter);
        // Lets the extension lookup return application/pdf, the Content-Type the first test
        // expects in the upload body.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");

        chat.get().findViewById(R.id.buttonAttachment).performClick();
        // The attachment button opens a list dialog of sources; the latest dialog is taken to be
        // that list.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Clicks each row labelled Documents. If no row matches, no request is started and the
            // action assertion below fails.
            if ("Documents".equals(menu.getItemAtPosition(i).toString())) menu.performItemClick(null, i, i);
        }
        ShadowActivity.IntentForResult request = shadowOf(chat.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        // Hands the chat activity a RESULT_OK answer carrying the file URI, as if the picker had
        // returned it.
        shadowOf(chat.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(file));
    }

    @Test
    public void aPickedFileIsUploadedShownUploadingThenSentOnTheServersEvent() throws Exception {
        chatWithAgent();
        assertEquals(View.VISIBLE, chat.get().findViewById(R.id.buttonAttachment).getVisibility()); // the agent's caps allow it
        File file = new File(chat.get().getCacheDir(), "invoice.pdf");
        // These exact bytes are looked for in the multipart body further down.
        Files.write(file.toPath(), "%PDF-1.4 invoice".getBytes(UTF_8));
        pick(Uri.fromFile(file));

        View bubble;
        synchronized (standIn) { // the server holds the upload while the user looks
            dialog("Do you want to send this file?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            bubble = bubble("invoice.pdf");
            // This check must stay inside the synchronized block so that the bubble is seen while
            // it is still uploading.
            assertTrue("uploading", shows(bubble, R.id.attachmentProgress));
        }
        // Progress hiding alone does not prove success, so the retry button must also stay hidden.
        waitFor("sent", 15000, () -> !shows(bubble, R.id.attachmentProgress));
        assertFalse(shows(bubble, R.id.buttonAttachmentRetry));

        StandIn.Request upload = standIn.requests("/attach").get(0);
        assertEquals(cid, upload.query.get("cid"));
        // Multipart part headers: the file name and the MIME type found through the extension
        // mapping.
        assertTrue(upload.text().contains("filename=\"invoice.pdf\"\r\nContent-Type: application/pdf\r\n"));
        // A blank line ends the part headers; the file content follows, closed by CRLF before the
        // next boundary.
        assertTrue(upload.text().contains("\r\n\r\n%PDF-1.4 invoice\r\n"));
        // The visitor's upload event must carry the same ref as the upload's query, which ties the
        // event to the stored file.
        JSONObject event = (JSONObject) standIn.console().fromVisitor(cid).stream().filter(v -> v.kind.equals("upload")).findFirst().get().data;
        assertEquals(upload.query.get("ref"), event.getJSONObject("meta").getString("ref"));
        chat.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the image decoder itself reads the file
    public void anImageTheDecoderCannotReadIsSentAsItIs() throws Exception {
        chatWithAgent();
        File file = new File(chat.get().getCacheDir(), "logo.svg");
        // The image decoder cannot read an SVG, so the test checks the bytes go out unchanged,
        // marked as binary.
        Files.write(file.toPath(), "<svg xmlns='http://www.w3.org/2000/svg'/>".getBytes(UTF_8));
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("svg", "image/svg+xml");
        pick(Uri.fromFile(file));
        dialog("Do you want to send this file?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        View bubble = bubble("logo.svg");
        waitFor("sent", 15000, () -> !shows(bubble, R.id.attachmentProgress));
        assertFalse(shows(bubble, R.id.buttonAttachmentRetry));
        assertTrue(standIn.requests("/attach").get(0).text().contains("image/svg+xml\r\nContent-Transfer-Encoding: binary\r\n\r\n<svg xmlns='http://www.w3.org/2000/svg'/>\r\n"));
        chat.pause().stop().destroy();
    }

    @Test
    public void aFailedUploadShowsTheRetryAndTheRetrySends() throws Exception {
        chatWithAgent();
        // A document of a cloud provider, not downloaded yet: it cannot be opened, so nothing is uploaded.
        Uri later = Uri.parse("content://com.example.docs/document/later.pdf");
        // The flag is flipped later. Until then the supplier throws, so the content cannot be read
        // for the first upload.
        boolean[] downloaded = {false};
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(later, () -> {
            if (!downloaded[0]) throw new IllegalStateException("later.pdf is not on the device yet");
            return new ByteArrayInputStream("%PDF-1.4 later".getBytes(UTF_8));
        });
        pick(later);
        dialog("Do you want to send this file?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        View bubble = bubble("later.pdf");
        waitFor("failed", 15000, () -> shows(bubble, R.id.buttonAttachmentRetry));
        // The first attempt still reaches /attach and is recorded with status 400.
        assertEquals(400, standIn.requests("/attach").get(0).status);

        // The file becomes readable before the retry is tapped, so the second attempt can read the
        // content.
        downloaded[0] = true;
        tapRow(bubble);
        dialog("The file could not be sent. Try again?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The bubble is looked up again on each poll rather than reusing the earlier view; both
        // retry and progress must be hidden.
        waitFor("sent", 15000, () -> !shows(bubble("later.pdf"), R.id.buttonAttachmentRetry) && !shows(bubble("later.pdf"), R.id.attachmentProgress));
        assertEquals(200, standIn.requests("/attach").get(1).status);
        // The retry reuses the failed attempt's ref rather than starting a new upload.
        assertEquals(standIn.requests("/attach").get(0).query.get("ref"), standIn.requests("/attach").get(1).query.get("ref"));
        chat.pause().stop().destroy();
    }

    @Test
    public void theAgentsFileAppearsAndOpensAndTheApiSendsAnUploadedOne() throws Exception {
        // With file transfer switched off in the campaign caps, the visitor gets no attachment
        // button, while the agent can still send files.
        standIn.campaign("demo", "1").caps = new JSONObject("{\"Media\": {\"Sharing\": {\"FileTransfer\": false}}}");
        chatWithAgent();
        assertEquals(View.GONE, chat.get().findViewById(R.id.buttonAttachment).getVisibility());
        List<String> tapped = new ArrayList<>();
        // Records every URL offered to the app, to check below that tapping an attachment does not
        // go through this handler.
        Jalverex.setTappedURLHandler(url -> tapped.add(url));

        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
        standIn.console().sendFile(cid, "photo.png", "image/png", png);
        View photo = bubble("photo.png");
        // Reads the request list while holding standIn's monitor, as the first test does around
        // the upload.
        waitFor("image fetched", 15000, () -> {
            synchronized (standIn) {
                return standIn.requests.stream().anyMatch(r -> r.path.startsWith("/files/") && r.status == 200);
            }
        });
        idleFor(300);
        tapRow(photo); // an image opens at once
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The image opens from the standIn server's files path over https.
        assertTrue(opened.getDataString().startsWith("https://" + standIn.url() + "/files/"));
        assertTrue("an attachment is not offered to the link handler", tapped.isEmpty());

        // An already hosted file is sent with no upload, so its bubble never shows progress.
        Jalverex.getContact().sendAttachment("https://files.example.com/terms.pdf", "ref123", "terms.pdf", "application/pdf", "Terms", 2048);
        // The bubble is labelled with the description passed to sendAttachment, not the file name.
        View terms = bubble("Terms");
        assertFalse(shows(terms, R.id.attachmentProgress));
        // Each argument of sendAttachment must appear in the event, either as its url or under
        // meta.
        StandIn.FromVisitor sent = standIn.console().awaitFromVisitor(cid, v -> "attachment".equals(v.name), 15000);
        JSONObject data = (JSONObject) sent.data;
        assertEquals("https://files.example.com/terms.pdf", data.getString("url"));
        assertEquals("ref123", data.getJSONObject("meta").getString("ref"));
        assertEquals("terms.pdf", data.getJSONObject("meta").getString("originalName"));
        assertEquals("application/pdf", data.getJSONObject("meta").getString("mimetype"));
        assertEquals("Terms", data.getJSONObject("meta").getString("desc"));
        chat.pause().stop().destroy();
    }
}
