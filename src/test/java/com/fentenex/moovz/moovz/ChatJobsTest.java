/*
 * Robolectric tests drive the inbox, message-request and chat screens against a BackendServer and
 * a Smack XMPP connection that signs in as the other user. Each test seeds users, messages, groups
 * or posts on the server, signs in through AppHost, and walks from the main screen to the inbox
 * and into a chat. It then sends stanzas from the peer's connection and collects what the app
 * sends back in a thread-safe list, checking both what the peer heard and what the server stored.
 * The helpers find rows by their visible text, pick popup menu items, and feed gallery and preview
 * results back into the chat screen. They also simulate held record buttons and reopen the inbox
 * so that it reloads from the server. The static ChatConnectionManager.instance is shared across
 * tests, so openInbox drops any connection left over from an earlier test before signing in again.
 */
package com.fentenex.moovz.moovz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import air.com.interactech.moovz.R;

import com.fentenex.moovz.managers.ChatConnectionManager;
import com.fentenex.moovz.model.ConversationMessage;
import com.fentenex.moovz.utility.xmpp.ChatFastVideoExtension;
import com.fentenex.moovz.utility.xmpp.ChatFastVoiceExtension;
import com.fentenex.moovz.utility.xmpp.ChatMediaExtension;
import com.fentenex.moovz.utility.xmpp.ChatOneTimeImageExtension;
import com.fentenex.moovz.utility.xmpp.ChatOneTimeVideoExtension;
import com.fentenex.moovz.utility.xmpp.ChatVideoExtension;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.BackendServer;
import stubserver.Store;

/**
 * J7: the inbox, message requests and the chat with one user over the chat server (with S2's check): its media, voice
 * notes, suggestions, translation and menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatJobsTest {

    /**
     * The inbox must list direct conversations and a group, and its row actions must reach the
     * server: follow and block Carl, then delete Bob's conversation.
     */
    @Test
    public void inboxListsConversationsAndGroupsWithItsSwipeActions() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j7inbox@example.com", "secret12", "J7Inbox");
        Store.User bob = server.addUser("j7bob@example.com", "secret12", "J7Bob");
        Store.User carl = server.addUser("j7carl@example.com", "secret12", "J7Carl");
        server.addMessage(bob, me, "Bob says hi", 30);
        server.addMessage(me, bob, "Hi Bob", 20);
        server.addMessage(me, carl, "Hi Carl", 10);
        // addGroup returns the group record, and adding the user's id to its members list is what
        // makes J7Club show in this user's inbox.
        server.addGroup(bob, "J7Club", false).members.add(me.id);

        ConversationsActivity inbox = openInbox("j7inbox@example.com", "J7Inbox");
        // The three names are checked together, so the swipe actions below only start once both
        // conversations and the group have loaded.
        AppHost.waitFor(() -> AppHost.texts(inbox).containsAll(List.of("J7Bob", "J7Carl", "J7Club")));

        // swipe actions of Carl's row (the newest): follow, then block
        row(inbox, "J7Carl").findViewById(R.id.conversationitem_more).performClick();
        // pickMenuItem works on the latest popup window, which is the one the more button has just
        // opened.
        pickMenuItem(R.id.menu_follow_profile);
        AppHost.waitFor(() -> me.following.contains(carl.id));
        // The row is looked up again because the list may rebind its views after the follow, and a
        // view found earlier could show another row.
        row(inbox, "J7Carl").findViewById(R.id.conversationitem_more).performClick();
        pickMenuItem(R.id.menu_block_user);
        // The block counts only once the server's record has changed and the row has left the
        // list; either one alone would pass too early.
        AppHost.waitFor(() -> me.blocked.contains(carl.id) && !AppHost.texts(inbox).contains("J7Carl"));

        // delete Bob's conversation: it is gone on the server too
        row(inbox, "J7Bob").findViewById(R.id.conversationitem_delete).performClick();
        // A freshly built inbox loads its list from the server, so Bob's absence proves the delete
        // reached the back end and did not just remove the row on the old screen.
        ConversationsActivity again = openInboxAgain(inbox);
        AppHost.waitFor(() -> AppHost.texts(again).contains("J7Club"));
        // This is asserted only after J7Club shows, so an empty list that is still loading cannot
        // pass it.
        assertFalse(AppHost.texts(again).contains("J7Bob"));
    }

    @Test
    public void messageRequestsAreAcceptedOrDeclined() throws Exception {
        BackendServer server = AppHost.server();
        server.addUser("j7req@example.com", "secret12", "J7Req");
        // addUser's result is discarded on the line above, so the record is fetched by email to
        // serve as the receiver of both requests.
        Store.User me = server.findUserByEmail("j7req@example.com");
        // Dave and Eve write to J7Req, but J7Req never writes to them, and the test expects both
        // to appear as requests rather than as inbox rows.
        server.addMessage(server.addUser("j7dave@example.com", "secret12", "J7Dave"), me, "Can we talk?", 5);
        server.addMessage(server.addUser("j7eve@example.com", "secret12", "J7Eve"), me, "Buy my stuff", 4);

        ConversationsActivity inbox = openInbox("j7req@example.com", "J7Req");
        // The header may not be inflated yet, so the null check keeps the wait polling instead of
        // throwing.
        AppHost.waitFor(() -> inbox.findViewById(R.id.conversationitem_header_request_lo) != null
                && inbox.findViewById(R.id.conversationitem_header_request_lo).getVisibility() == View.VISIBLE);
        assertFalse("requests are not in the inbox", AppHost.texts(inbox).contains("J7Dave"));
        inbox.findViewById(R.id.conversationitem_header_request_lo).performClick();
        // Following the inbox gives the requests screen that its header click started.
        ConversationRequestsActivity requests = AppHost.follow(inbox, ConversationRequestsActivity.class);
        AppHost.waitFor(() -> AppHost.texts(requests).containsAll(List.of("J7Dave", "J7Eve")));

        // The accept and decline actions are each confirmed by the row leaving the list before the
        // next action runs.
        row(requests, "J7Dave").findViewById(R.id.conversationrequestitem_accept).performClick();
        AppHost.waitFor(() -> !AppHost.texts(requests).contains("J7Dave"));
        row(requests, "J7Eve").findViewById(R.id.conversationrequestitem_decline).performClick();
        AppHost.waitFor(() -> !AppHost.texts(requests).contains("J7Eve"));

        // The reloaded inbox must hold the accepted Dave and not the declined Eve.
        ConversationsActivity again = openInboxAgain(inbox);
        AppHost.waitFor(() -> AppHost.texts(again).contains("J7Dave"));
        assertFalse(AppHost.texts(again).contains("J7Eve"));
    }

    @Test
    public void chatWithOneUserOverTheChatServer() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j7ann@example.com", "secret12", "J7Ann");
        Store.User bob = server.addUser("j7bobby@example.com", "secret12", "J7Bobby");
        // These two messages are the history that the chat must load over REST before any live
        // traffic.
        server.addMessage(me, bob, "Earlier from Ann", 60);
        server.addMessage(bob, me, "Earlier from Bobby", 50);

        ConversationsActivity inbox = openInbox("j7ann@example.com", "J7Ann");
        AppHost.waitFor(() -> AppHost.texts(inbox).contains("J7Bobby"));
        row(inbox, "J7Bobby").findViewById(R.id.conversationitem_front_lo).performClick();
        ChatActivity chat = AppHost.follow(inbox, ChatActivity.class);
        // history over REST, then the chat server: sending is enabled by the authenticated event (201)
        AppHost.waitFor(() -> AppHost.texts(chat).containsAll(List.of("Earlier from Ann", "Earlier from Bobby")));
        // The send button stays disabled until the chat connection authenticates, so this wait
        // covers login to the chat server.
        AppHost.waitFor(() -> chat.findViewById(R.id.chat_send_button).isEnabled());
        // The manager is a static singleton, and the same instance is the one openInbox
        // disconnects at the start of later tests.
        assertTrue(ChatConnectionManager.instance.isAuthenticated());

        // chatClient gives a live connection signed in as Bobby, which plays the other side of the
        // chat.
        XMPPTCPConnection bobby = AppHost.chatClient(bob);
        List<Message> atBobby = new CopyOnWriteArrayList<>();
        // Smack calls async listeners off the test thread, so the list is a CopyOnWriteArrayList
        // that the waits can read while stanzas arrive.
        bobby.addAsyncStanzaListener(stanza -> atBobby.add((Message) stanza), MessageTypeFilter.CHAT);
        try {
            // a text from the other user reaches the screen, and the screen answers with a read receipt
            bobby.sendStanza(toAnn(me, "Hello Ann, Bobby here"));
            AppHost.waitFor(() -> AppHost.texts(chat).contains("Hello Ann, Bobby here"));
            // has matches extension element names, so this waits for the app's read receipt to
            // reach Bobby.
            AppHost.waitFor(() -> has(atBobby, "read"));

            // typing state and an emoji, which carry no body
            ListView list = chat.findViewById(R.id.chat_listview);
            // The row count is taken before any typing state so that the next waits can compare
            // against it.
            int rows = list.getAdapter().getCount();
            // A message with a null body carries only its extension, here the composing chat
            // state.
            Message typing = toAnn(me, null);
            typing.addExtension(new ChatStateExtension(ChatState.composing));
            bobby.sendStanza(typing);
            // A composing state adds exactly one row to the list.
            AppHost.waitFor(() -> list.getAdapter().getCount() == rows + 1);
            // The emoji travels as a custom extension with a code attribute and no body.
            Message emoji = toAnn(me, null);
            emoji.addExtension(StandardExtensionElement.builder("emoji", "http://jabber.org/protocol/chatemoji")
                    .addAttribute("code", "smile").build());
            bobby.sendStanza(emoji);
            // The count must still be rows + 1 rather than rows + 2, and the server must have
            // stored the emoji with type emoji and text smile.
            AppHost.waitFor(() -> list.getAdapter().getCount() == rows + 1 && server.messages().stream()
                    .anyMatch(m -> "emoji".equals(m.type) && "smile".equals(m.text)));

            // an emoji tapped in the panel reaches the other user
            sendEmoji(chat, atBobby);

            // the user's text reaches the other user and the server's history
            ((TextView) chat.findViewById(R.id.chat_edittext)).setText("Nice to hear from you");
            // Sending the typed text is checked three ways: the peer's copy, the server's stored
            // history between the two ids, and the chat screen itself.
            chat.findViewById(R.id.chat_send_button).performClick();
            AppHost.waitFor(() -> atBobby.stream().anyMatch(m -> "Nice to hear from you".equals(m.getBody())));
            AppHost.waitFor(() -> server.messages().stream().anyMatch(m -> m.fromUid.equals(me.id)
                    && bob.id.equals(m.toUid) && "Nice to hear from you".equals(m.text)));
            assertTrue(AppHost.texts(chat).contains("Nice to hear from you"));

            // a blank text is not sent
            long texts = atBobby.stream().filter(m -> m.getBody() != null).count();
            ((TextView) chat.findViewById(R.id.chat_edittext)).setText("   ");
            // The edit text now holds only spaces, so a send here must not produce a new message.
            chat.findViewById(R.id.chat_send_button).performClick();
            // One second passes to give any send a chance to happen before the count is compared.
            AppHost.passTime(1);
            // Only messages with a body are counted, so receipts and chat states that reach Bobby
            // in the meantime do not change the total.
            assertEquals(texts, atBobby.stream().filter(m -> m.getBody() != null).count());
        } finally {
            // The peer's connection is closed in finally, so a failed test does not leave Bobby's
            // session open for later tests.
            bobby.disconnect();
        }
    }

    @Test
    public void pictureIsPreviewedUploadedAndSentForOneView() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j7pia@example.com", "secret12", "J7Pia");
        Store.User bob = server.addUser("j7pib@example.com", "secret12", "J7Pib");
        server.addMessage(me, bob, "Look at this", 10);
        // openChat returns only once the send button is enabled, so the peer's listener below is
        // registered against a ready chat.
        ChatActivity chat = openChat("j7pia@example.com", "J7Pia", "J7Pib");
        XMPPTCPConnection pib = AppHost.chatClient(bob);
        List<Message> atPib = listen(pib);
        try {
            // the preview comes first: the user makes it a one-time view and sends it
            sendPicture(chat, true);

            // chunked upload (rel=chat), then the attachment message with the file's id
            String id = sentMedia(server, bob, atPib, ChatOneTimeImageExtension.NAMESPACE, "one_time_image");
            // The uploaded file is fetched by the sender's id and the file id under the chat
            // folder; any content at all proves the upload landed.
            assertFalse(SignInJobsTest.fetch(server.baseUrl() + "/media/" + me.id + "/chat/" + id + ".jpg").isEmpty());
        } finally {
            pib.disconnect();
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = PostJobsTest.Decoder.class)
    public void galleryVideoIsPreviewedUploadedAndSent() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j7via@example.com", "secret12", "J7Via");
        Store.User bob = server.addUser("j7vib@example.com", "secret12", "J7Vib");
        server.addMessage(me, bob, "Watch this", 10);
        ChatActivity chat = openChat("j7via@example.com", "J7Via", "J7Vib");
        XMPPTCPConnection vib = AppHost.chatClient(bob);
        List<Message> atVib = listen(vib);
        try {
            // The clip is 200 * 1024 = 204800 zero bytes written to the cache directory, enough to
            // stand as a file for the gallery result.
            File clip = new File(chat.getCacheDir(), "chat-clip.mp4");
            java.nio.file.Files.write(clip.toPath(), new byte[200 * 1024]);
            sendFromGallery(chat, R.id.popup_gallery_video, clip, false);
            // The sent clip shows in the chat list as a row whose message type is video.
            assertTrue(position(chat.findViewById(R.id.chat_listview), "video") >= 0);

            // chunked upload (rel=chat) of the clip, then the attachment message with the file's id
            String id = sentMedia(server, bob, atVib, ChatVideoExtension.NAMESPACE, "video");
            // The Content-Length of the served file must equal the 204800 bytes that were written,
            // so the chunks were joined without loss.
            java.net.HttpURLConnection video = (java.net.HttpURLConnection) new java.net.URL(
                    server.baseUrl() + "/media/" + me.id + "/chat/" + id + ".mp4").openConnection();
            assertEquals(200 * 1024, video.getContentLength());

            // a clip of one and a half chunks whose decoder gives no bitrate is sent as chosen, at its length
            byte[] bytes = new byte[1536 * 1024];
            // The first ten bytes carry the marker that the comment above ties to a decoder with
            // no bitrate; the rest stays zero.
            System.arraycopy("no-bitrate".getBytes(), 0, bytes, 0, 10);
            File plain = new File(chat.getCacheDir(), "chat-clip-plain.mp4");
            java.nio.file.Files.write(plain.toPath(), bytes);
            // The list is cleared so that sentMedia's findFirst returns this clip's id and not the
            // first clip's.
            atVib.clear();
            sendFromGallery(chat, R.id.popup_gallery_video, plain, false);
            id = sentMedia(server, bob, atVib, ChatVideoExtension.NAMESPACE, "video");
            video = (java.net.HttpURLConnection) new java.net.URL(
                    server.baseUrl() + "/media/" + me.id + "/chat/" + id + ".mp4").openConnection();
            // 1536 * 1024 = 1572864 bytes, the length the served file must have, since this clip
            // is sent as chosen.
            assertEquals(1536 * 1024, video.getContentLength());
        } finally {
            vib.disconnect();
        }
    }

    @Test
    public void oneTimeVideoIsConsumedWhenOpened() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j7ota@example.com", "secret12", "J7Ota");
        Store.User bob = server.addUser("j7otb@example.com", "secret12", "J7Otb");
        server.addMessage(bob, me, "Watch this once", 10);
        server.addMessage(me, bob, "Go on", 9);
        ChatActivity chat = openChat("j7ota@example.com", "J7Ota", "J7Otb");
        XMPPTCPConnection otb = AppHost.chatClient(bob);
        List<Message> atOtb = listen(otb);
        try {
            // The one-time video comes from the peer as a bodiless message whose extension holds
            // the source id j7clip.
            Message clip = toAnn(me, null);
            clip.addExtension(new ChatOneTimeVideoExtension("j7clip"));
            otb.sendStanza(clip);
            ListView list = chat.findViewById(R.id.chat_listview);
            // The row must show and the server must store the message with j7clip as its text
            // before the test opens it.
            AppHost.waitFor(() -> position(list, "one_time_video") >= 0 && server.messages().stream()
                    .anyMatch(m -> "j7clip".equals(m.text)));

            // opening it plays it once: the sender hears it was consumed, the server forgets it, the row goes
            int row = position(list, "one_time_video");
            // Clicking the row's position through the ListView runs the chat's item click handler
            // without needing a row view.
            list.performItemClick(null, row, list.getAdapter().getItemId(row));
            // Opening the clip starts VideoAdsActivity, read from the next intent the chat
            // started.
            assertEquals(VideoAdsActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
            // The sender must receive a consumed extension, the server must drop the j7clip
            // message, and the row must leave the list.
            AppHost.waitFor(() -> has(atOtb, "consumed"));
            AppHost.waitFor(() -> server.messages().stream().noneMatch(m -> "j7clip".equals(m.text)));
            assertEquals(-1, position(list, "one_time_video"));
        } finally {
            otb.disconnect();
        }
    }

    @Test
    public void blockUnblockAndDeleteFromTheChatMenu() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j7bla@example.com", "secret12", "J7Bla");
        Store.User bob = server.addUser("j7blb@example.com", "secret12", "J7Blb");
        server.addMessage(me, bob, "You again", 10);
        // A second conversation with J7Blc gives the reloaded inbox a row to wait on, so the
        // absence of J7Blb can be checked afterwards.
        server.addMessage(me, server.addUser("j7blc@example.com", "secret12", "J7Blc"), "Hello", 20);
        ChatActivity chat = openChat("j7bla@example.com", "J7Bla", "J7Blb");
        // The shadow calls the options menu item directly; blocking must reach the server and
        // close the chat.
        shadowOf(chat).clickMenuItem(R.id.menu_block_user);
        AppHost.waitFor(() -> me.blocked.contains(bob.id) && chat.isFinishing());

        // the conversation stays: opened again, its menu unblocks
        ChatActivity again = reopenChat(chat, "J7Blb");
        // The same menu item now unblocks, since the user is already blocked.
        shadowOf(again).clickMenuItem(R.id.menu_block_user);
        AppHost.waitFor(() -> !me.blocked.contains(bob.id));
        // Deleting the conversation from the menu finishes the screen at once, which the assertion
        // checks without waiting.
        shadowOf(again).clickMenuItem(R.id.menu_delete_conversation);
        assertTrue(again.isFinishing());
        // J7Blc showing proves the fresh inbox has loaded before J7Blb's absence is asserted.
        ConversationsActivity inbox = openInboxAgain(again);
        AppHost.waitFor(() -> AppHost.texts(inbox).contains("J7Blc"));
        assertFalse(AppHost.texts(inbox).contains("J7Blb"));
    }

    @Test
    public void mentionAndHashtagAreSuggestedWhileTyping() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j7mna@example.com", "secret12", "J7Mna");
        Store.User bob = server.addUser("j7mnb@example.com", "secret12", "J7Mnb");
        Store.User carl = server.addUser("j7mncarl@example.com", "secret12", "J7Mncarl");
        // Carl's post carries the hashtag, which is what lets the partial #j7ridge find
        // #j7ridgewalk.
        server.addPost(carl, "Up the ridge #j7ridgewalk", 5);
        server.addMessage(me, bob, "Guess who", 10);
        ChatActivity chat = openChat("j7mna@example.com", "J7Mna", "J7Mnb");
        XMPPTCPConnection mnb = AppHost.chatClient(bob);
        List<Message> atMnb = listen(mnb);
        try {
            TextView text = chat.findViewById(R.id.chat_edittext);
            // Only the start of the nickname is typed; the suggestion list has to complete it to
            // J7Mncarl.
            text.append("@J7Mnc");
            // A second passes so the lookup started by the typed text can finish.
            AppHost.passTime(1);
            suggested(chat, "J7Mncarl").performClick();
            text.append("and #j7ridge");
            AppHost.passTime(1);
            suggested(chat, "#j7ridgewalk").performClick();
            // Picking both suggestions must leave the text starting with the full mention and the
            // full hashtag.
            assertTrue(text.getText().toString().startsWith("@J7Mncarl and #j7ridgewalk"));

            // the mention goes out as a link to the user
            chat.findViewById(R.id.chat_send_button).performClick();
            // The mention goes out with Carl's id in the body, not only his nickname, while the
            // hashtag keeps its text.
            AppHost.waitFor(() -> atMnb.stream().anyMatch(m -> m.getBody() != null && m.getBody().contains(carl.id)
                    && m.getBody().contains("#j7ridgewalk")));
        } finally {
            mnb.disconnect();
        }
    }

    @Test
    public void receivedTextIsTranslatedOnTap() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j7tra@example.com", "secret12", "J7Tra");
        Store.User bob = server.addUser("j7trb@example.com", "secret12", "J7Trb");
        server.addMessage(me, bob, "Hi", 10);
        ChatActivity chat = openChat("j7tra@example.com", "J7Tra", "J7Trb");
        XMPPTCPConnection trb = AppHost.chatClient(bob);
        try {
            // The peer's text is what gets translated, since translation is offered on received
            // rows.
            trb.sendStanza(toAnn(me, "Bonjour Ann"));
            AppHost.waitFor(() -> AppHost.texts(chat).contains("Bonjour Ann"));
            // The tap goes to the row's lower inner layout, not to the row itself.
            chatRow(chat, "Bonjour Ann").findViewById(R.id.chat_item_innerlo_lower).performClick();
            // the back end's translation (no engine here: the same text) marks the row translated
            AppHost.waitFor(() -> {
                AppHost.passTime(1);
                View row = chatRow(chat, "Bonjour Ann");
                // The icon counts as translated once its drawable was created from
                // ic_translate_on.
                return shadowOf(((android.widget.ImageView) row.findViewById(R.id.chat_item_translate_icon)).getDrawable())
                        .getCreatedFromResId() == R.drawable.ic_translate_on;
            });
        } finally {
            trb.disconnect();
        }
    }

    @Test
    public void requestOpenedAsAChatIsAcceptedFromItsOverlay() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j7rqa@example.com", "secret12", "J7Rqa");
        Store.User fay = server.addUser("j7rqf@example.com", "secret12", "J7Rqf");
        server.addMessage(fay, me, "Hello stranger", 5);
        ConversationsActivity inbox = openInbox("j7rqa@example.com", "J7Rqa");
        // isShown needs the header and all its parents to be visible, which is stricter than the
        // visibility check in the other request test.
        AppHost.waitFor(() -> inbox.findViewById(R.id.conversationitem_header_request_lo) != null
                && inbox.findViewById(R.id.conversationitem_header_request_lo).isShown());
        inbox.findViewById(R.id.conversationitem_header_request_lo).performClick();
        ConversationRequestsActivity requests = AppHost.follow(inbox, ConversationRequestsActivity.class);
        AppHost.waitFor(() -> AppHost.texts(requests).contains("J7Rqf"));
        // Tapping a request's front layout opens it as a chat instead of accepting or declining
        // it.
        row(requests, "J7Rqf").findViewById(R.id.conversationrequestitem_front_lo).performClick();
        ChatActivity chat = AppHost.follow(requests, ChatActivity.class);
        AppHost.waitFor(() -> AppHost.texts(chat).contains("Hello stranger"));

        // a request can't be answered in text before it is accepted
        assertTrue(chat.findViewById(R.id.chat_bottom_overlay_lo).isShown());
        assertFalse(chat.findViewById(R.id.chat_bottom_action_lo).isShown());
        // Accepting from the overlay gives back the action bar at once, and the reloaded inbox
        // must list J7Rqf as a normal conversation.
        chat.findViewById(R.id.chat_bottom_overlay_accept).performClick();
        assertTrue(chat.findViewById(R.id.chat_bottom_action_lo).isShown());
        ConversationsActivity again = openInboxAgain(chat);
        AppHost.waitFor(() -> AppHost.texts(again).contains("J7Rqf"));
    }

    @Test
    public void voiceNoteIsRecordedWhileHeldAndSent() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j7vna@example.com", "secret12", "J7Vna");
        Store.User bob = server.addUser("j7vnb@example.com", "secret12", "J7Vnb");
        server.addMessage(me, bob, "Listen", 10);
        // Both permissions are granted before the chat opens, so the record button can start
        // without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        ChatActivity chat = openChat("j7vna@example.com", "J7Vna", "J7Vnb");
        XMPPTCPConnection vnb = AppHost.chatClient(bob);
        List<Message> atVnb = listen(vnb);
        try {
            // The voice note is held for two seconds with 8 * 1024 = 8192 bytes standing in the
            // recorder's output file.
            View record = holdToRecord(chat, R.id.chat_fast_sound_button, "fastAudioCapture.m4a", 8 * 1024);

            // The peer must hear the fast voice extension, and the server must store a fast_voice
            // message to Bob with a positive length.
            AppHost.waitFor(() -> atVnb.stream().anyMatch(m -> m.getExtension(ChatFastVoiceExtension.NAMESPACE) != null));
            AppHost.waitFor(() -> server.messages().stream().anyMatch(m -> "fast_voice".equals(m.type)
                    && bob.id.equals(m.toUid) && m.length > 0));

            // let go at once: too short, nothing more is sent
            long down = android.os.SystemClock.uptimeMillis();
            // Down and up are 100 ms apart, below the half second that recording needs to start.
            record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
            record.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 2000, 0, 0));
            // A press that short shows the hold_to_record hint as a toast instead of recording.
            assertEquals(chat.getString(R.string.hold_to_record), ShadowToast.getTextOfLatestToast());
            AppHost.passTime(2);
            // Two seconds later the peer still holds exactly one voice message, the one from the
            // full hold above.
            assertEquals(1, atVnb.stream().filter(m -> m.getExtension(ChatFastVoiceExtension.NAMESPACE) != null).count());
        } finally {
            vnb.disconnect();
        }
    }

    @Test
    public void videoNoteIsRecordedWhileHeldAndSent() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j7vva@example.com", "secret12", "J7Vva");
        Store.User bob = server.addUser("j7vvb@example.com", "secret12", "J7Vvb");
        server.addMessage(me, bob, "Look", 10);
        // A video note also needs the camera, so that permission is added to the ones the voice
        // note uses.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ChatActivity chat = openChat("j7vva@example.com", "J7Vva", "J7Vvb");
        XMPPTCPConnection vvb = AppHost.chatClient(bob);
        List<Message> atVvb = listen(vvb);
        try {
            // The held recording leaves 64 * 1024 = 65536 bytes in fastVideoCapture.mp4, which
            // must come back whole from the media URL.
            holdToRecord(chat, R.id.chat_fast_video_button, "fastVideoCapture.mp4", 64 * 1024);

            String id = sentMedia(server, bob, atVvb, ChatFastVideoExtension.NAMESPACE, "fast_video");
            java.net.HttpURLConnection video = (java.net.HttpURLConnection) new java.net.URL(
                    server.baseUrl() + "/media/" + me.id + "/chat/" + id + ".mp4").openConnection();
            assertEquals(64 * 1024, video.getContentLength());
        } finally {
            vvb.disconnect();
        }
    }

    // ---- helpers

    static ConversationsActivity openInbox(String email, String nickname) throws Exception {
        // a new process holds no chat connection (an earlier test's screen may have kept one)
        if (ChatConnectionManager.instance != null) {
            // Passing true to disconnectXMPP drops the connection kept by an earlier test, so the
            // next sign-in starts without one.
            ChatConnectionManager.instance.disconnectXMPP(true);
        }
        // The shared password of every seeded user is used, so only the email and nickname vary
        // between callers.
        MainActivity main = AppHost.signIn(email, "secret12", nickname);
        main.findViewById(R.id.ab_conversations).performClick();
        return AppHost.follow(main, ConversationsActivity.class);
    }

    /** Signs in, opens the inbox and the conversation with the other user; returns it once it can send. */
    static ChatActivity openChat(String email, String nickname, String other) throws Exception {
        // reopenChat reuses the inbox it is given here instead of building another one.
        ChatActivity chat = reopenChat(openInbox(email, nickname), other);
        AppHost.waitFor(() -> chat.findViewById(R.id.chat_send_button).isEnabled());
        return chat;
    }

    /** The conversation with the other user, opened from the inbox (a new one unless given); returns it once loaded. */
    private static ChatActivity reopenChat(Activity from, String other) {
        // Any other activity causes a fresh inbox to be built from it, which reloads its
        // conversations from the server.
        ConversationsActivity inbox = from instanceof ConversationsActivity ? (ConversationsActivity) from : openInboxAgain(from);
        AppHost.waitFor(() -> AppHost.texts(inbox).contains(other));
        row(inbox, other).findViewById(R.id.conversationitem_front_lo).performClick();
        ChatActivity chat = AppHost.follow(inbox, ChatActivity.class);
        // The progress bar hides once the history has loaded, which is the point where the chat is
        // returned.
        AppHost.waitFor(() -> chat.findViewById(R.id.chat_progressbar).getVisibility() != View.VISIBLE);
        return chat;
    }

    /** Picks a picture from the gallery for the chat screen and sends it from the preview (as a one-time view or not). */
    static void sendPicture(Activity chat, boolean oneTime) throws Exception {
        // picture writes the same PNG file on each call.
        sendFromGallery(chat, R.id.popup_gallery_image, picture(), oneTime);
    }

    /** Picks the file with the attachment menu's gallery item and sends it from the preview. */
    private static void sendFromGallery(Activity chat, int item, File file, boolean oneTime) throws Exception {
        // Both the older storage permissions and the newer per-media read permissions are granted,
        // so the gallery action works at either API level.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_VIDEO");
        chat.findViewById(R.id.chat_file_attachment_button).performClick();
        pickMenuItem(item);
        // The attachment item must start a GET_CONTENT picker for a result; the shadow pops that
        // intent so it can be answered.
        Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The picked file returns to the chat as a file URI, as a gallery would hand it back.
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The chat may start other activities before the preview, so each poll looks at the next
        // started intent.
        AppHost.waitFor(() -> {
            Intent next = shadowOf(chat).peekNextStartedActivity();
            boolean shown = next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(ChatAttachmentPreviewActivity.class.getName());
            // An intent that is not the preview is popped, so the next poll sees the intent queued
            // after it.
            if (next != null && !shown) {
                shadowOf(chat).getNextStartedActivity();
            }
            return shown;
        });
        // Following the chat gives the preview screen whose intent the wait above found.
        ChatAttachmentPreviewActivity preview = AppHost.follow(chat, ChatAttachmentPreviewActivity.class);
        if (oneTime) {
            // The exposure control switches the preview to a one-time view, confirmed by the
            // one_time_view label showing.
            preview.findViewById(R.id.preview_exposure).performClick();
            assertTrue(AppHost.texts(preview).contains(preview.getString(R.string.one_time_view)));
        }
        // The first action bar item sends the attachment and must finish the preview with a
        // result.
        preview.findViewById(R.id.actionbar_action1).performClick();
        assertTrue(preview.isFinishing());
        // Robolectric does not route the result itself, so the preview's code and intent are
        // handed back to the chat by hand.
        shadowOf(chat).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
    }

    /** Opens the emoji panel, taps its first emoji (emoji_smile) and waits until the peer has it. */
    static void sendEmoji(Activity chat, List<Message> heard) {
        // The emoji button opens the panel, and its grid fills only after the panel shows, hence
        // the wait on both.
        chat.findViewById(R.id.chat_emoticon_button).performClick();
        ViewGroup grid = chat.findViewById(R.id.chat_emoji_grid);
        AppHost.waitFor(() -> grid.isShown() && grid.getChildCount() > 0);
        // The first cell is tapped; the description above names it emoji_smile.
        grid.getChildAt(0).findViewById(R.id.emoji_item).performClick();
        // Each heard message is serialized to XML, and a match needs both the chat emoji namespace
        // and the emoji_smile code.
        AppHost.waitFor(() -> heard.stream().map(m -> m.toXML(null).toString())
                .anyMatch(x -> x.contains("http://jabber.org/protocol/chatemoji") && x.contains("emoji_smile")));
    }

    /** The suggestion row that shows the text, once the chat's suggestion list shows it. */
    private static View suggested(ChatActivity chat, String text) {
        // Each poll runs the main looper 100 ms forward, so delayed work such as the suggestion
        // lookup can run and fill the list.
        AppHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return chat.findViewById(R.id.chat_userlist).isShown() && find(chat.findViewById(R.id.chat_userlist), text) != null;
        });
        // row searches the whole window for the text and climbs to the RecyclerView item that
        // holds it.
        return row(chat, text);
    }

    /** The chat list's row that shows the text. */
    private static View chatRow(ChatActivity chat, String text) {
        View view = find(chat.findViewById(R.id.chat_listview), text);
        // The found text view is nested inside the row, so the loop climbs until its parent is the
        // ListView and returns that row.
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The peer hears the attachment message; the back end keeps it under its type. Returns the file's id. */
    private static String sentMedia(BackendServer server, Store.User peer, List<Message> heard, String namespace, String type) {
        // The first heard message carrying the namespace is taken, and its ChatMediaExtension
        // source is the uploaded file's id.
        AppHost.waitFor(() -> heard.stream().anyMatch(m -> m.getExtension(namespace) != null));
        String id = heard.stream().filter(m -> m.getExtension(namespace) != null).findFirst()
                .map(m -> ((ChatMediaExtension) m.getExtension(namespace)).getSource()).get();
        // The server must also hold a message of the given type to the peer whose text is that
        // same id.
        AppHost.waitFor(() -> server.messages().stream().anyMatch(m -> type.equals(m.type)
                && id.equals(m.text) && peer.id.equals(m.toUid)));
        return id;
    }

    private static List<Message> listen(XMPPTCPConnection connection) {
        List<Message> messages = new CopyOnWriteArrayList<>();
        // Only stanzas of type chat are collected, into a list that the listener thread and the
        // test thread can both use.
        connection.addAsyncStanzaListener(stanza -> messages.add((Message) stanza), MessageTypeFilter.CHAT);
        return messages;
    }

    /** The list position of the first message of the type, or -1. */
    private static int position(ListView list, String type) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared by their message type, for example video or one_time_video, not
            // by the text shown in the row.
            if (type.equals(((ConversationMessage) list.getAdapter().getItem(i)).getType())) {
                return i;
            }
        }
        return -1;
    }

    private static File picture() throws Exception {
        // A 320 by 240 bitmap filled with one color gives a small image that decodes.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 80, 40));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "chat-photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the bytes written.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The inbox as it is opened anew (the server's view of the conversations). */
    private static ConversationsActivity openInboxAgain(Activity from) {
        // AppHost.show runs the new activity through its start so that it loads; get returns the
        // activity itself.
        return AppHost.show(org.robolectric.Robolectric.buildActivity(ConversationsActivity.class,
                new android.content.Intent(from, ConversationsActivity.class))).get();
    }

    private static Message toAnn(Store.User ann, String body) throws Exception {
        // The full JID is the user's id at the chat domain with resource Moovz, the address the
        // app's session answers to.
        Message message = new Message(JidCreate.entityFullFrom(ann.id + "@" + BackendServer.CHAT_DOMAIN + "/Moovz"), body);
        // The type is set to chat so that the app's and the peers' CHAT filters accept the
        // message.
        message.setType(Message.Type.chat);
        return message;
    }

    private static boolean has(List<Message> messages, String element) {
        // A message matches when any of its extensions has the given element name, such as read or
        // consumed.
        return messages.stream().anyMatch(m -> m.getExtensions().stream().anyMatch(e -> e.getElementName().equals(element)));
    }

    /** The list row that shows the text. */
    static View row(Activity activity, String text) {
        // The search covers the whole window, so the first text view containing the text, depth
        // first, decides the row.
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no row shows " + text);
        }
        // The loop climbs from the text view to the RecyclerView's direct child, the row whose
        // buttons the tests click.
        while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View find(View view, String text) {
        // Matching is by substring, so J7Mnc would match a view that shows J7Mncarl.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        // Children are searched in order and the first match wins, so no later sibling is looked
        // at.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks an item of the popup menu that is showing. */
    static void pickMenuItem(int itemId) {
        // The latest popup window is the menu the last click opened; its content holds the
        // ListView of items.
        PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = list(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a MenuItem, so items are matched by id and not by title.
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // The item is clicked through the list at its position, which fires the popup's
                // item listener, and the loop stops at the first match.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The ViewGroup check inside the loop condition means any other view ends the search at
        // once and returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Holds a record button for two seconds: recording starts after half a second, and the test fills the file that
     * the microphone or camera would (Robolectric's recorders write none). Returns the button.
     */
    private static View holdToRecord(ChatActivity chat, int button, String file, int bytes) throws Exception {
        View record = chat.findViewById(button);
        long down = android.os.SystemClock.uptimeMillis();
        // Both events carry the same down time, so the later ACTION_UP ends the gesture this
        // ACTION_DOWN starts.
        record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // One second passes, past the half second after which recording starts, before the file is
        // written.
        AppHost.passTime(1);
        // The bytes go into the chat's upload directory under the name the recorder would use,
        // since Robolectric's recorder writes none.
        java.nio.file.Files.write(new File(chat.getUploadDir(), file).toPath(), new byte[bytes]);
        // Real time passes too, for code that measures the hold by the clock rather than by the
        // event times.
        Thread.sleep(2000);
        // The release is stamped two seconds after the press, matching the hold described above.
        record.dispatchTouchEvent(MotionEvent.obtain(down, down + 2000, MotionEvent.ACTION_UP, 2000, 0, 0));
        return record;
    }
}
