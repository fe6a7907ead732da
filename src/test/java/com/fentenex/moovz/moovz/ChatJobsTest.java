package com.fentenex.moovz.moovz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import air.com.interactech.moovz.R;

import com.fentenex.moovz.managers.ChatConnectionManager;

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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.BackendServer;
import stubserver.Store;

/** J7: the inbox, message requests and the chat with one user over the chat server (with S2's check). */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    @Test
    public void inboxListsConversationsAndGroupsWithItsSwipeActions() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j7inbox@example.com", "secret12", "J7Inbox");
        Store.User bob = server.addUser("j7bob@example.com", "secret12", "J7Bob");
        Store.User carl = server.addUser("j7carl@example.com", "secret12", "J7Carl");
        server.addMessage(bob, me, "Bob says hi", 30);
        server.addMessage(me, bob, "Hi Bob", 20);
        server.addMessage(me, carl, "Hi Carl", 10);
        server.addGroup(bob, "J7Club", false).members.add(me.id);

        ConversationsActivity inbox = openInbox("j7inbox@example.com", "J7Inbox");
        AppHost.waitFor(() -> AppHost.texts(inbox).containsAll(List.of("J7Bob", "J7Carl", "J7Club")));

        // swipe actions of Carl's row (the newest): follow, then block
        row(inbox, "J7Carl").findViewById(R.id.conversationitem_more).performClick();
        pickMenuItem(R.id.menu_follow_profile);
        AppHost.waitFor(() -> me.following.contains(carl.id));
        row(inbox, "J7Carl").findViewById(R.id.conversationitem_more).performClick();
        pickMenuItem(R.id.menu_block_user);
        AppHost.waitFor(() -> me.blocked.contains(carl.id) && !AppHost.texts(inbox).contains("J7Carl"));

        // delete Bob's conversation: it is gone on the server too
        row(inbox, "J7Bob").findViewById(R.id.conversationitem_delete).performClick();
        ConversationsActivity again = openInboxAgain(inbox);
        AppHost.waitFor(() -> AppHost.texts(again).contains("J7Club"));
        assertFalse(AppHost.texts(again).contains("J7Bob"));
    }

    @Test
    public void messageRequestsAreAcceptedOrDeclined() throws Exception {
        BackendServer server = AppHost.server();
        server.addUser("j7req@example.com", "secret12", "J7Req");
        Store.User me = server.findUserByEmail("j7req@example.com");
        server.addMessage(server.addUser("j7dave@example.com", "secret12", "J7Dave"), me, "Can we talk?", 5);
        server.addMessage(server.addUser("j7eve@example.com", "secret12", "J7Eve"), me, "Buy my stuff", 4);

        ConversationsActivity inbox = openInbox("j7req@example.com", "J7Req");
        AppHost.waitFor(() -> inbox.findViewById(R.id.conversationitem_header_request_lo) != null
                && inbox.findViewById(R.id.conversationitem_header_request_lo).getVisibility() == View.VISIBLE);
        assertFalse("requests are not in the inbox", AppHost.texts(inbox).contains("J7Dave"));
        inbox.findViewById(R.id.conversationitem_header_request_lo).performClick();
        ConversationRequestsActivity requests = AppHost.follow(inbox, ConversationRequestsActivity.class);
        AppHost.waitFor(() -> AppHost.texts(requests).containsAll(List.of("J7Dave", "J7Eve")));

        row(requests, "J7Dave").findViewById(R.id.conversationrequestitem_accept).performClick();
        AppHost.waitFor(() -> !AppHost.texts(requests).contains("J7Dave"));
        row(requests, "J7Eve").findViewById(R.id.conversationrequestitem_decline).performClick();
        AppHost.waitFor(() -> !AppHost.texts(requests).contains("J7Eve"));

        ConversationsActivity again = openInboxAgain(inbox);
        AppHost.waitFor(() -> AppHost.texts(again).contains("J7Dave"));
        assertFalse(AppHost.texts(again).contains("J7Eve"));
    }

    @Test
    public void chatWithOneUserOverTheChatServer() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j7ann@example.com", "secret12", "J7Ann");
        Store.User bob = server.addUser("j7bobby@example.com", "secret12", "J7Bobby");
        server.addMessage(me, bob, "Earlier from Ann", 60);
        server.addMessage(bob, me, "Earlier from Bobby", 50);

        ConversationsActivity inbox = openInbox("j7ann@example.com", "J7Ann");
        AppHost.waitFor(() -> AppHost.texts(inbox).contains("J7Bobby"));
        row(inbox, "J7Bobby").findViewById(R.id.conversationitem_front_lo).performClick();
        ChatActivity chat = AppHost.follow(inbox, ChatActivity.class);
        // history over REST, then the chat server: sending is enabled by the authenticated event (201)
        AppHost.waitFor(() -> AppHost.texts(chat).containsAll(List.of("Earlier from Ann", "Earlier from Bobby")));
        AppHost.waitFor(() -> chat.findViewById(R.id.chat_send_button).isEnabled());
        assertTrue(ChatConnectionManager.instance.isAuthenticated());

        XMPPTCPConnection bobby = AppHost.chatClient(bob);
        List<Message> atBobby = new CopyOnWriteArrayList<>();
        bobby.addAsyncStanzaListener(stanza -> atBobby.add((Message) stanza), MessageTypeFilter.CHAT);
        try {
            // a text from the other user reaches the screen, and the screen answers with a read receipt
            bobby.sendStanza(toAnn(me, "Hello Ann, Bobby here"));
            AppHost.waitFor(() -> AppHost.texts(chat).contains("Hello Ann, Bobby here"));
            AppHost.waitFor(() -> has(atBobby, "read"));

            // typing state and an emoji, which carry no body
            ListView list = chat.findViewById(R.id.chat_listview);
            int rows = list.getAdapter().getCount();
            Message typing = toAnn(me, null);
            typing.addExtension(new ChatStateExtension(ChatState.composing));
            bobby.sendStanza(typing);
            AppHost.waitFor(() -> list.getAdapter().getCount() == rows + 1);
            Message emoji = toAnn(me, null);
            emoji.addExtension(StandardExtensionElement.builder("emoji", "http://jabber.org/protocol/chatemoji")
                    .addAttribute("code", "smile").build());
            bobby.sendStanza(emoji);
            AppHost.waitFor(() -> list.getAdapter().getCount() == rows + 1 && server.messages().stream()
                    .anyMatch(m -> "emoji".equals(m.type) && "smile".equals(m.text)));

            // the user's text reaches the other user and the server's history
            ((TextView) chat.findViewById(R.id.chat_edittext)).setText("Nice to hear from you");
            chat.findViewById(R.id.chat_send_button).performClick();
            AppHost.waitFor(() -> atBobby.stream().anyMatch(m -> "Nice to hear from you".equals(m.getBody())));
            AppHost.waitFor(() -> server.messages().stream().anyMatch(m -> m.fromUid.equals(me.id)
                    && bob.id.equals(m.toUid) && "Nice to hear from you".equals(m.text)));
            assertTrue(AppHost.texts(chat).contains("Nice to hear from you"));

            // a blank text is not sent
            long texts = atBobby.stream().filter(m -> m.getBody() != null).count();
            ((TextView) chat.findViewById(R.id.chat_edittext)).setText("   ");
            chat.findViewById(R.id.chat_send_button).performClick();
            AppHost.passTime(1);
            assertEquals(texts, atBobby.stream().filter(m -> m.getBody() != null).count());
        } finally {
            bobby.disconnect();
        }
    }

    // ---- helpers

    static ConversationsActivity openInbox(String email, String nickname) throws Exception {
        // a new process holds no chat connection (an earlier test's screen may have kept one)
        if (ChatConnectionManager.instance != null) {
            ChatConnectionManager.instance.disconnectXMPP(true);
        }
        MainActivity main = AppHost.signIn(email, "secret12", nickname);
        main.findViewById(R.id.ab_conversations).performClick();
        return AppHost.follow(main, ConversationsActivity.class);
    }

    /** The inbox as it is opened anew (the server's view of the conversations). */
    private static ConversationsActivity openInboxAgain(Activity from) {
        return AppHost.show(org.robolectric.Robolectric.buildActivity(ConversationsActivity.class,
                new android.content.Intent(from, ConversationsActivity.class))).get();
    }

    private static Message toAnn(Store.User ann, String body) throws Exception {
        Message message = new Message(JidCreate.entityFullFrom(ann.id + "@" + BackendServer.CHAT_DOMAIN + "/Moovz"), body);
        message.setType(Message.Type.chat);
        return message;
    }

    private static boolean has(List<Message> messages, String element) {
        return messages.stream().anyMatch(m -> m.getExtensions().stream().anyMatch(e -> e.getElementName().equals(element)));
    }

    /** The list row that shows the text. */
    static View row(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no row shows " + text);
        }
        while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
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
        PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = list(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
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
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
