/*
 * Robolectric tests that drive the app's group screens against a stub back end: creating a group,
 * suggestions and join requests, group info for admins and members, and group chat. Each test
 * seeds users, follows, groups and messages on the server from AppHost.server(), signs in through
 * the inbox, moves between activities with AppHost.follow, and polls with AppHost.waitFor until
 * the server's Store objects or the visible texts show the expected change. Room traffic is
 * checked from a second user's own XMPP connection, which joins the group's multi-user chat room,
 * collects what it hears into a CopyOnWriteArrayList, and is disconnected in a finally block.
 * Helpers open a group chat while keeping its ActivityController, seed group pictures into the
 * history, pick out activities started for a result, and tell loaded pictures and local bitmaps
 * apart.
 */
package com.fentenex.moovz.moovz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import air.com.interactech.moovz.R;

import com.fentenex.moovz.model.ConversationMessage;
import com.fentenex.moovz.utility.xmpp.ChatImageExtension;
import com.fentenex.moovz.utility.xmpp.ChatMediaExtension;
import com.fentenex.moovz.utility.xmpp.UserInfoExtension;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.BackendServer;
import stubserver.Store;

/**
 * J8: create a group, suggestions and join requests, a group's info, requests and invitations, group chat (media, mute,
 * read time, closing).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupJobsTest {

    @Test
    public void createGroupWithItsInvitationPost() throws Exception {
        // The address, password and nickname given to addUser are the same ones openInbox signs in
        // with on the next line.
        BackendServer server = AppHost.server();
        server.addUser("j8maker@example.com", "secret12", "J8Maker");
        ConversationsActivity inbox = ChatJobsTest.openInbox("j8maker@example.com", "J8Maker");
        // The user has no conversations yet, so the inbox's empty-state button is the way into
        // group creation.
        inbox.findViewById(R.id.conversations_empty_create_group).performClick();
        GroupCreateMainActivity create = AppHost.follow(inbox, GroupCreateMainActivity.class);

        // its picture: picked from the gallery, cropped square
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The storage permission is granted before this click; startedForResult then waits for the
        // app's ACTION_GET_CONTENT intent.
        create.findViewById(R.id.groupcreatemain_image).performClick();
        // Any activities started for a result that are not a content pick are consumed and dropped
        // while waiting.
        Intent gallery = startedForResult(create, intent -> Intent.ACTION_GET_CONTENT.equals(intent.getAction()));
        // A real file in the cache directory is needed because the gallery's answer is a file Uri
        // that the app reads.
        File photo = new File(create.getCacheDir(), "group-photo.png");
        // The 400 by 300 size is not square, so the later crop step has something to change.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(60, 160, 90));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the gallery's answer by hand, since no gallery app runs under Robolectric.
        shadowOf(create).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Once the pick is answered the app starts CropImageActivity for a result; the match uses
        // the component's class name because this intent is explicit and has no action.
        Intent crop = startedForResult(create, intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(CropImageActivity.class.getName()));
        // The cropper is only created, not shown, and whatever result code and intent it has set
        // at that point are passed back to the create screen as its answer.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).create().get();
        shadowOf(create).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // Clears the queued gallery and crop starts so they do not sit ahead of the next screen's
        // start.
        shadowOf(create).clearNextStartedActivities();
        // The picture view must now hold a drawable that was not inflated from one of the app's
        // resources.
        assertTrue(loadedPicture(create.findViewById(R.id.groupcreatemain_image)));

        create.findViewById(R.id.groupcreatemain_next).performClick();
        // The first Next click comes with an empty name, and the screen reports it as an error on
        // the name field.
        assertNotNull("a group needs a name", ((EditText) create.findViewById(R.id.groupcreatemain_name)).getError());
        ((EditText) create.findViewById(R.id.groupcreatemain_name)).setText("J8 Hikers");
        ((EditText) create.findViewById(R.id.groupcreatemain_description)).setText("We walk on Saturdays");
        create.findViewById(R.id.groupcreatemain_next).performClick();
        // With a name and description filled in, Next moves to the screen for the group's first
        // post.
        GroupCreatePostActivity post = AppHost.follow(create, GroupCreatePostActivity.class);
        ((TextView) post.findViewById(R.id.groupcreatepost_et)).setText("Come along #hiking");
        // The bar's first action sends the group and its post to the back end.
        post.findViewById(R.id.actionbar_action1).performClick();

        // The post screen only starts its next activity once the back end has answered, so the
        // group can be looked up by name after this wait.
        AppHost.waitFor(() -> shadowOf(post).peekNextStartedActivity() != null);
        Store.Group group = server.findGroup("J8 Hikers");
        assertEquals("We walk on Saturdays", group.description);
        // The group's picture must have been uploaded and served under /media/groups/<group
        // id>/<image id>.jpg with a non-empty body.
        assertFalse(SignInJobsTest.fetch(server.baseUrl() + "/media/groups/" + group.id + "/" + group.imageId + ".jpg").isEmpty());
        GroupChatActivity chat = AppHost.follow(post, GroupChatActivity.class);
        // The new group's chat must be open and not closing itself.
        assertFalse(chat.isFinishing());

        // the group's info, and the chat's bar with it, show the picture the back end serves
        chat.findViewById(R.id.actionbar_title).performClick();
        // Tapping the chat's bar title opens the group's info screen.
        GroupInfoActivity info = AppHost.follow(chat, GroupInfoActivity.class);
        // Both the info screen and the chat's bar must end up showing a picture loaded from the
        // server rather than a bundled drawable.
        AppHost.waitFor(() -> loadedPicture(info.findViewById(R.id.groupinfo_image))
                && loadedPicture(chat.findViewById(R.id.actionbar_group_image)));
    }

    /** The next activity started for a result that is the one wanted (earlier screens' starts are passed over). */
    private static Intent startedForResult(Activity activity, java.util.function.Predicate<Intent> wanted) {
        // A one-element array lets the lambda hand the matched intent back out, since a lambda
        // cannot assign a local variable.
        Intent[] found = new Intent[1];
        AppHost.waitFor(() -> {
            // Each poll takes the next queued start-for-result off the shadow, so starts that
            // don't match are discarded and the loop keeps going until a matching one appears.
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            found[0] = next != null && wanted.test(next.intent) ? next.intent : null;
            return found[0] != null;
        });
        // Never null here, because the wait only ends once a matching intent has been stored.
        return found[0];
    }

    /** Whether the view shows a picture loaded from the back end rather than one of the app's own drawables. */
    private static boolean loadedPicture(ImageView view) {
        // A drawable inflated from a resource carries a positive resource id on its shadow; a
        // drawable built from downloaded bytes has none, so only a non-null drawable with no such
        // id counts as loaded.
        return view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() <= 0;
    }

    @Test
    public void groupSuggestionsAndAskingToJoinFromTheCard() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j8asker@example.com", "secret12", "J8Asker");
        // The group's admin is a separate user, so the asker is neither a member nor invited and
        // the group can appear as a suggestion.
        Store.Group group = server.addGroup(server.addUser("j8host@example.com", "secret12", "J8Host"), "J8 Readers", true);
        ConversationsActivity inbox = ChatJobsTest.openInbox("j8asker@example.com", "J8Asker");
        inbox.findViewById(R.id.conversations_empty_group_suggestions).performClick();
        GroupSuggestionActivity suggestions = AppHost.follow(inbox, GroupSuggestionActivity.class);
        // the groups of other tests come first: the user scrolls down to it
        androidx.recyclerview.widget.RecyclerView grid = suggestions.findViewById(R.id.groupsuggestion_recyclerview);
        // On each poll, once the grid has items, it scrolls to the last one and runs the main
        // looper for 100 ms so rows near the end get bound; the wait ends when the group's name is
        // among the visible texts.
        AppHost.waitFor(() -> {
            if (grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0) {
                grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            }
            return AppHost.texts(suggestions).contains("J8 Readers");
        });

        // Tapping the suggestion opens a dialog offering to join.
        ChatJobsTest.row(suggestions, "J8 Readers").performClick();
        // getShownDialogs can hold dialogs from earlier in the run, so the first one that contains
        // the join button is the one clicked.
        ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.dialog_group_join) != null)
                .findFirst().get().findViewById(R.id.dialog_group_join).performClick();
        // The request is recorded on the server as the user's id in the group's pending join
        // requests.
        AppHost.waitFor(() -> group.joinRequests.contains(me.id));
    }

    @Test
    public void groupInfoJoinRequestsAndInvitations() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j8admin@example.com", "secret12", "J8Admin");
        Store.User asker = server.addUser("j8knock@example.com", "secret12", "J8Knock");
        Store.User other = server.addUser("j8other@example.com", "secret12", "J8Other");
        // The user administers one group with a pending request from the asker, and is invited
        // into another user's group.
        Store.Group mine = server.addGroup(me, "J8 Chess", true);
        mine.description = "Openings and endgames";
        mine.joinRequests.add(asker.id);
        Store.Group theirs = server.addGroup(other, "J8 Cooks", false);
        theirs.invited.add(me.id);

        ConversationsActivity inbox = ChatJobsTest.openInbox("j8admin@example.com", "J8Admin");
        AppHost.waitFor(() -> AppHost.texts(inbox).contains("J8 Chess"));
        // The row's info button opens the group's info screen instead of its chat.
        ChatJobsTest.row(inbox, "J8 Chess").findViewById(R.id.conversationgroupitem_info).performClick();
        GroupInfoActivity info = AppHost.follow(inbox, GroupInfoActivity.class);
        // The description set directly on the Store.Group must reach the info screen.
        AppHost.waitFor(() -> AppHost.texts(info).contains("Openings and endgames"));

        // The inbox stays alive behind the info screen, so its join-requests header can still be
        // clicked.
        inbox.findViewById(R.id.conversationitem_header_groupjoin_lo).performClick();
        GroupJoinRequestsActivity requests = AppHost.follow(inbox, GroupJoinRequestsActivity.class);
        AppHost.waitFor(() -> AppHost.texts(requests).stream().anyMatch(t -> t.contains("J8Knock")));
        ChatJobsTest.row(requests, "J8Knock").findViewById(R.id.grouprequest_accept).performClick();
        // Accepting moves the asker into the group's members on the server.
        AppHost.waitFor(() -> mine.members.contains(asker.id));

        inbox.findViewById(R.id.conversationitem_header_groupinvitations_lo).performClick();
        GroupInviteRequestsActivity invitations = AppHost.follow(inbox, GroupInviteRequestsActivity.class);
        AppHost.waitFor(() -> AppHost.texts(invitations).stream().anyMatch(t -> t.contains("J8 Cooks")));
        ChatJobsTest.row(invitations, "J8 Cooks").findViewById(R.id.grouprequest_accept).performClick();
        // Accepting the invitation makes the user a member and clears the group's invited list,
        // which held only this user.
        AppHost.waitFor(() -> theirs.members.contains(me.id) && theirs.invited.isEmpty());
    }

    @Test
    public void adminRenamesInvitesRemovesAndDeletesAPictureFromTheGroupInfo() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j8lead@example.com", "secret12", "J8Lead");
        Store.User mo = server.addUser("j8mo@example.com", "secret12", "J8Mo");
        Store.User fay = server.addUser("j8fay@example.com", "secret12", "J8Fay");
        Store.User gus = server.addUser("j8gus@example.com", "secret12", "J8Gus");
        // Mo, Fay and Gus all follow the lead, which puts them in the pool of people the lead can
        // invite.
        for (Store.User follower : new Store.User[] {mo, fay, gus}) {
            server.addFollow(follower, me);
        }
        Store.Group group = server.addGroup(me, "J8 Hikers", false);
        // Mo is made a member directly, so Mo shows in the member list and not among the followers
        // to invite.
        group.members.add(mo.id);
        // Two pictures from Mo in the group's history make the info screen's media section appear.
        groupPicture(server, group, mo, "j8hill");
        groupPicture(server, group, mo, "j8lake");

        // The controller is kept so the chat can be paused and resumed around the info screen, as
        // it would be behind a covering activity.
        ActivityController<GroupChatActivity> controller = openGroupChat("j8lead@example.com", "J8Lead", "J8 Hikers");
        GroupChatActivity chat = controller.get();
        shadowOf(chat).clickMenuItem(R.id.menu_info);
        // Pauses the chat as Android would when the info screen covers it; it is resumed after the
        // info screen returns.
        controller.pause();
        GroupInfoActivity info = AppHost.follow(chat, GroupInfoActivity.class);
        // Waits for both the member list (Mo's name) and the media section to be loaded.
        AppHost.waitFor(() -> AppHost.texts(info).contains("J8Mo") && info.findViewById(R.id.groupinfo_medias).isShown());

        ((EditText) info.findViewById(R.id.groupinfo_edit_name)).setText("J8 Hill Walkers");
        // Saving sends the edited name, and the server's group takes the new name.
        info.findViewById(R.id.groupinfo_edit_save).performClick();
        AppHost.waitFor(() -> group.name.equals("J8 Hill Walkers"));

        // the followers who are not members yet
        info.findViewById(R.id.groupinfo_invite).performClick();
        // Gus appearing shows the followers list has loaded.
        AppHost.waitFor(() -> AppHost.texts(info).contains("J8Gus"));
        ChatJobsTest.row(info, "J8Fay").performClick();
        ChatJobsTest.row(info, "J8Gus").performClick();
        // Sending invites the two selected followers, whose ids must then both be in the group's
        // invited list.
        info.findViewById(R.id.groupinfo_invite_send).performClick();
        AppHost.waitFor(() -> group.invited.contains(fay.id) && group.invited.contains(gus.id));
        // The screen then shows the invited label.
        AppHost.waitFor(() -> AppHost.texts(info).contains(info.getString(R.string.group_info_invited)));

        // Mo's own client hears in the room that Mo is out
        XMPPTCPConnection moClient = AppHost.chatClient(mo);
        // A CopyOnWriteArrayList is used because the room listener adds messages on the
        // connection's thread while the test thread reads them.
        List<Message> atMo = new CopyOnWriteArrayList<>();
        try {
            // Mo's client joins before Mo is removed so that the leave notice can be heard.
            joinRoom(moClient, group, mo, atMo);
            // The action button on Mo's row removes Mo from the group.
            ChatJobsTest.row(info, "J8Mo").findViewById(R.id.lick_action).performClick();
            AppHost.waitFor(() -> !group.members.contains(mo.id) && !AppHost.texts(info).contains("J8Mo"));
            // The notice carries the groupchatleft extension and comes from the room occupant
            // whose resource is Mo's id, matching the id used as the room nickname in joinRoom.
            AppHost.waitFor(() -> atMo.stream().anyMatch(m -> m.hasExtension("http://jabber.org/protocol/groupchatleft")
                    && m.getFrom().getResourceOrNull().toString().equals(mo.id)));
        } finally {
            // Disconnects Mo's client even when a wait fails.
            moClient.disconnect();
        }

        // The media section opens the group's pictures.
        info.findViewById(R.id.groupinfo_medias).performClick();
        PicturesDisplayActivity pictures = AppHost.follow(info, PicturesDisplayActivity.class);
        // Deleting from the menu asks for confirmation first.
        shadowOf(pictures).clickMenuItem(R.id.menu_delete_post);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_general_positive).performClick();
        // The picture with media id j8lake must be gone from the server's messages while j8hill
        // stays, so only one picture is deleted.
        AppHost.waitFor(() -> server.messages().stream().noneMatch(m -> "j8lake".equals(m.text)));
        assertTrue(server.messages().stream().anyMatch(m -> "j8hill".equals(m.text)));

        // back in the chat, it shows the new name
        info.onBackPressed();
        // Robolectric does not return results between activities by itself, so the info screen's
        // result is handed to the chat by hand before the chat resumes.
        shadowOf(chat).receiveResult(info.getIntent(), shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        controller.resume();
        // The resumed chat must show the new name.
        AppHost.waitFor(() -> AppHost.texts(chat).contains("J8 Hill Walkers"));

        // Fay signs in on her own to see the invitation from her side.
        ConversationsActivity fayInbox = ChatJobsTest.openInbox("j8fay@example.com", "J8Fay");
        // The invitations header may not exist or be shown until the inbox has loaded, hence both
        // checks.
        AppHost.waitFor(() -> fayInbox.findViewById(R.id.conversationitem_header_groupinvitations_lo) != null
                && fayInbox.findViewById(R.id.conversationitem_header_groupinvitations_lo).isShown());
        fayInbox.findViewById(R.id.conversationitem_header_groupinvitations_lo).performClick();
        GroupInviteRequestsActivity invitations = AppHost.follow(fayInbox, GroupInviteRequestsActivity.class);
        // The invitation lists the group by its new name.
        AppHost.waitFor(() -> AppHost.texts(invitations).stream().anyMatch(t -> t.contains("J8 Hill Walkers")));
    }

    @Test
    public void aMemberSeesTheGroupInfoWithoutTheAdminControls() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j8guest@example.com", "secret12", "J8Guest");
        Store.User ida = server.addUser("j8ida@example.com", "secret12", "J8Ida");
        // Ida is the admin and the signed-in user is only a member.
        Store.Group group = server.addGroup(ida, "J8 Potters", false);
        group.members.add(me.id);
        // One picture is enough to make the media section appear.
        groupPicture(server, group, ida, "j8vase");

        ConversationsActivity inbox = ChatJobsTest.openInbox("j8guest@example.com", "J8Guest");
        AppHost.waitFor(() -> AppHost.texts(inbox).contains("J8 Potters"));
        ChatJobsTest.row(inbox, "J8 Potters").findViewById(R.id.conversationgroupitem_info).performClick();
        GroupInfoActivity info = AppHost.follow(inbox, GroupInfoActivity.class);
        // Both users must be listed and the media section shown before the checks on hidden
        // controls mean anything.
        AppHost.waitFor(() -> AppHost.texts(info).containsAll(List.of("J8Ida", "J8Guest"))
                && info.findViewById(R.id.groupinfo_medias).isShown());
        // The edit area, the invite button and the remove-member label must all be hidden from a
        // member.
        assertFalse(info.findViewById(R.id.groupinfo_edit_lo).isShown());
        assertFalse(info.findViewById(R.id.groupinfo_invite).isShown());
        assertFalse(AppHost.texts(info).contains(info.getString(R.string.group_info_remove_member)));

        info.findViewById(R.id.groupinfo_medias).performClick();
        PicturesDisplayActivity pictures = AppHost.follow(info, PicturesDisplayActivity.class);
        // A RoboMenu filled by calling onCreateOptionsMenu directly shows which items the pictures
        // screen offers this user.
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(pictures);
        pictures.onCreateOptionsMenu(menu);
        // A member gets no delete item for pictures.
        assertNull(menu.findItem(R.id.menu_delete_post));
    }

    @Test
    public void newGroupListsTheFollowersAndTheSearchNarrowsThem() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j8starter@example.com", "secret12", "J8Starter");
        // addFollow takes the follower first, so Kim and Lou both follow the starter.
        server.addFollow(server.addUser("j8kim@example.com", "secret12", "J8Kim"), me);
        server.addFollow(server.addUser("j8lou@example.com", "secret12", "J8Lou"), me);
        ConversationsActivity inbox = ChatJobsTest.openInbox("j8starter@example.com", "J8Starter");
        inbox.findViewById(R.id.conversations_empty_create_group).performClick();
        GroupCreateMainActivity create = AppHost.follow(inbox, GroupCreateMainActivity.class);
        // The create screen lists the user's followers as people to add.
        AppHost.waitFor(() -> AppHost.texts(create).containsAll(List.of("J8Kim", "J8Lou")));
        // The progress bar must be hidden once the list has loaded.
        assertFalse(create.findViewById(R.id.groupcreatemain_progressbar).isShown());

        ((EditText) create.findViewById(R.id.groupcreatemain_search)).setText("j8l");
        // The lowercase query narrows the list to Lou's "J8Lou", so the search does not match by
        // exact case.
        AppHost.waitFor(() -> !AppHost.texts(create).contains("J8Kim"));
        assertTrue(AppHost.texts(create).contains("J8Lou"));
    }

    @Test
    public void groupChatInTheRoomWithJoinAndLeave() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j8talker@example.com", "secret12", "J8Talker");
        Store.User bea = server.addUser("j8bea@example.com", "secret12", "J8Bea");
        Store.Group group = server.addGroup(bea, "J8 Runners", false);
        group.members.add(me.id);

        ConversationsActivity inbox = ChatJobsTest.openInbox("j8talker@example.com", "J8Talker");
        AppHost.waitFor(() -> AppHost.texts(inbox).contains("J8 Runners"));
        // The row's main area opens the chat, unlike the info button used elsewhere.
        ChatJobsTest.row(inbox, "J8 Runners").findViewById(R.id.conversationgroupitem_lo).performClick();
        GroupChatActivity chat = AppHost.follow(inbox, GroupChatActivity.class);
        // Waits until the chat can send before any room traffic starts.
        AppHost.waitFor(() -> chat.findViewById(R.id.chat_send_button).isEnabled());

        XMPPTCPConnection beaClient = AppHost.chatClient(bea);
        List<Message> atBea = new CopyOnWriteArrayList<>();
        try {
            // The room's address is the group id at conference. followed by the chat domain, the
            // same form joinRoom uses.
            MultiUserChat room = MultiUserChatManager.getInstanceFor(beaClient)
                    .getMultiUserChat(JidCreate.entityBareFrom(group.id + "@conference." + BackendServer.CHAT_DOMAIN));
            // The listener is added before joining so nothing sent after the join is missed.
            room.addMessageListener(atBea::add);
            // The nickname in the room is Bea's user id; the leave check below relies on the same
            // form for the user.
            room.join(Resourcepart.from(bea.id));
            Message hello = room.createMessage();
            hello.setBody("Morning run at seven");
            // The sender_info extension gives the nickname, picture id and uid of the sender.
            hello.addExtension(StandardExtensionElement.builder("sender_info", "http://jabber.org/protocol/userinfo")
                    .addAttribute("nickname", "J8Bea").addAttribute("picture_id", "").addAttribute("uid", bea.id).build());
            room.sendMessage(hello);
            // Bea's message must appear in the app's chat.
            AppHost.waitFor(() -> AppHost.texts(chat).contains("Morning run at seven"));

            ((TextView) chat.findViewById(R.id.chat_edittext)).setText("Count me in");
            chat.findViewById(R.id.chat_send_button).performClick();
            // The user's reply must reach Bea in the room.
            AppHost.waitFor(() -> atBea.stream().anyMatch(m -> "Count me in".equals(m.getBody())));
            // The server must also store the reply as a group message from the user.
            AppHost.waitFor(() -> server.messages().stream().anyMatch(m -> group.id.equals(m.groupId)
                    && "Count me in".equals(m.text) && m.fromUid.equals(me.id)));
            // an emoji tapped in the panel reaches the room
            ChatJobsTest.sendEmoji(chat, atBea);

            // the user leaves: the room hears it from the user's nickname
            chat.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_leave_group));
            // Leaving asks for confirmation first.
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_general_positive).performClick();
            AppHost.waitFor(() -> !group.members.contains(me.id));
            // The room hears a groupchatleft notice from the occupant whose resource is the user's
            // id.
            AppHost.waitFor(() -> atBea.stream().anyMatch(m -> m.hasExtension("http://jabber.org/protocol/groupchatleft")
                    && m.getFrom().getResourceOrNull().toString().equals(me.id)));
        } finally {
            // Disconnects Bea's client even when a wait fails.
            beaClient.disconnect();
        }
    }

    @Test
    public void groupChatSendsAPictureMutesAndIsMarkedRead() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j8snap@example.com", "secret12", "J8Snap");
        Store.User cy = server.addUser("j8cy@example.com", "secret12", "J8Cy");
        Store.Group group = server.addGroup(cy, "J8 Cyclists", false);
        group.members.add(me.id);
        // A direct message from Cy to the user is turned into a group message by clearing its
        // recipient and setting the group; its date is the mark the read time is checked against
        // below.
        Store.Message earlier = server.addMessage(cy, me, "Ride at nine", 5);
        earlier.toUid = null;
        earlier.groupId = group.id;

        ActivityController<GroupChatActivity> controller = openGroupChat("j8snap@example.com", "J8Snap", "J8 Cyclists");
        GroupChatActivity chat = controller.get();
        // The earlier message must come in as chat history.
        AppHost.waitFor(() -> AppHost.texts(chat).contains("Ride at nine"));
        XMPPTCPConnection cyClient = AppHost.chatClient(cy);
        List<Message> atCy = new CopyOnWriteArrayList<>();
        try {
            // Cy's client joins to hear what the user sends.
            joinRoom(cyClient, group, cy, atCy);
            // a picture, uploaded for the group (rel=group-chat), reaches the room with its sender
            ChatJobsTest.sendPicture(chat, false);
            // A message carrying the chat image extension means the picture was sent to the room.
            AppHost.waitFor(() -> atCy.stream().anyMatch(m -> m.getExtension(ChatImageExtension.NAMESPACE) != null));
            Message picture = atCy.stream().filter(m -> m.getExtension(ChatImageExtension.NAMESPACE) != null).findFirst().get();
            // The extension's source is the uploaded picture's media id.
            String id = ((ChatMediaExtension) picture.getExtension(ChatImageExtension.NAMESPACE)).getSource();
            // The picture's user info names the user as its sender.
            assertTrue(picture.getExtension(UserInfoExtension.NAMESPACE).toXML(null).toString().contains(me.id));
            // The upload must be served under the group's media path with that media id.
            assertFalse(SignInJobsTest.fetch(server.baseUrl() + "/media/groups/" + group.id + "/" + id + ".jpg").isEmpty());
            // The server also stores the picture as a group message whose text is the media id.
            AppHost.waitFor(() -> server.messages().stream().anyMatch(m -> group.id.equals(m.groupId) && id.equals(m.text)));

            // mute, then leave the screen: the group is read up to now
            shadowOf(chat).clickMenuItem(R.id.menu_mute);
            // Muting records the user's id in the group's muted set on the server.
            AppHost.waitFor(() -> group.muted.contains(me.id));

            // a picture still waiting for its upload does not keep its bitmap past a pause
            server.setOutage(true);
            // The outage keeps this second picture waiting for its upload.
            ChatJobsTest.sendPicture(chat, false);
            // The chat's rows are read straight from the list's adapter.
            android.widget.Adapter rows = ((android.widget.ListView) chat.findViewById(R.id.chat_listview)).getAdapter();
            // Waits until a row holds the pending picture's local bitmap.
            AppHost.waitFor(() -> bitmapRows(rows) > 0);
            // The outage is lifted only after the pause, so the bitmap is still pending when the
            // pause happens.
            controller.pause();
            server.setOutage(false);
            // After the pause no row may still hold a local bitmap.
            assertEquals(0, bitmapRows(rows));
            controller.resume();
            chat.onBackPressed();
            // Backing out and destroying the chat should record the group as read.
            controller.pause().stop().destroy();
            // A missing entry counts as 0, so the wait only ends once the read time has reached
            // the earlier message's date.
            AppHost.waitFor(() -> group.lastRead.getOrDefault(me.id, 0L) >= earlier.date);
        } finally {
            // Disconnects Cy's client even when a wait fails.
            cyClient.disconnect();
        }
    }

    /** How many rows of the list hold a local bitmap. */
    private static long bitmapRows(android.widget.Adapter rows) {
        // Goes over every position in the adapter and counts only ConversationMessage rows whose
        // bitmap is set; other row types are skipped, and an empty adapter gives 0.
        return java.util.stream.IntStream.range(0, rows.getCount()).mapToObj(rows::getItem)
                .filter(row -> row instanceof ConversationMessage && ((ConversationMessage) row).getBitmap() != null).count();
    }

    @Test
    public void adminClosesTheGroupAndItsRoomHearsIt() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j8boss@example.com", "secret12", "J8Boss");
        Store.User dee = server.addUser("j8dee@example.com", "secret12", "J8Dee");
        // The user is the admin, so leaving from the menu closes the whole group.
        Store.Group group = server.addGroup(me, "J8 Knitters", false);
        group.members.add(dee.id);

        GroupChatActivity chat = openGroupChat("j8boss@example.com", "J8Boss", "J8 Knitters").get();
        XMPPTCPConnection deeClient = AppHost.chatClient(dee);
        List<Message> atDee = new CopyOnWriteArrayList<>();
        try {
            // Dee's client joins before the close so the room's notice can be heard.
            joinRoom(deeClient, group, dee, atDee);
            shadowOf(chat).clickMenuItem(R.id.menu_leave_group);
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_general_positive).performClick();
            // The group must be gone from the server and the chat must be finishing.
            AppHost.waitFor(() -> server.findGroup("J8 Knitters") == null && chat.isFinishing());
            // Dee hears a message with the groupchatclosed extension.
            AppHost.waitFor(() -> atDee.stream().anyMatch(m -> m.hasExtension("http://jabber.org/protocol/groupchatclosed")));
        } finally {
            deeClient.disconnect();
        }
    }

    @Test
    public void aMemberSeesTheGroupClosedAsItHappens() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j8fan@example.com", "secret12", "J8Fan");
        Store.User eve = server.addUser("j8eve@example.com", "secret12", "J8Eve");
        Store.Group group = server.addGroup(eve, "J8 Singers", false);
        group.members.add(me.id);

        GroupChatActivity chat = openGroupChat("j8fan@example.com", "J8Fan", "J8 Singers").get();
        XMPPTCPConnection eveClient = AppHost.chatClient(eve);
        try {
            // Eve only sends here, so what her client hears is collected into a list that is never
            // read.
            MultiUserChat room = joinRoom(eveClient, group, eve, new CopyOnWriteArrayList<>());
            Message closed = room.createMessage();
            // The close notice is built by hand with the groupchatclosed extension.
            closed.addExtension(StandardExtensionElement.builder("groupchatclosed", "http://jabber.org/protocol/groupchatclosed")
                    .build());
            // The user info extension names Eve as the sender.
            closed.addExtension(new UserInfoExtension("J8Eve", "", eve.id));
            room.sendMessage(closed);
            // The app reacts by showing a dialog that says the admin closed the group.
            AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && AppHost.texts(ShadowDialog.getLatestDialog()
                    .getWindow().getDecorView()).contains(chat.getString(R.string.the_admin_closed_the_group)));
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_general_positive).performClick();
            // Confirming the dialog closes the chat.
            assertTrue(chat.isFinishing());
        } finally {
            eveClient.disconnect();
        }
    }

    @Test
    public void joinRequestOpenedFromTheListIsAnsweredAndTheRequesterFollowed() throws Exception {
        BackendServer server = AppHost.server();
        Store.User me = server.addUser("j8owner@example.com", "secret12", "J8Owner");
        Store.User gil = server.addUser("j8gil@example.com", "secret12", "J8Gil");
        Store.User hal = server.addUser("j8hal@example.com", "secret12", "J8Hal");
        Store.Group group = server.addGroup(me, "J8 Climbers", true);
        // Two pending requests, so the list still has one after the first is declined.
        group.joinRequests.add(gil.id);
        group.joinRequests.add(hal.id);

        ConversationsActivity inbox = ChatJobsTest.openInbox("j8owner@example.com", "J8Owner");
        // The join-requests header may not exist or be shown until the inbox has loaded, hence
        // both checks.
        AppHost.waitFor(() -> inbox.findViewById(R.id.conversationitem_header_groupjoin_lo) != null
                && inbox.findViewById(R.id.conversationitem_header_groupjoin_lo).isShown());
        inbox.findViewById(R.id.conversationitem_header_groupjoin_lo).performClick();
        GroupJoinRequestsActivity requests = AppHost.follow(inbox, GroupJoinRequestsActivity.class);
        // Hal's name appearing shows the requests list has loaded.
        AppHost.waitFor(() -> AppHost.texts(requests).stream().anyMatch(t -> t.contains("J8Hal")));

        // Gil's request in full: follow Gil, then decline; the list drops it
        ChatJobsTest.row(requests, "J8Gil").performClick();
        // Tapping a request's row opens it in full.
        GroupJoinRequestExtendedActivity gilRequest = AppHost.follow(requests, GroupJoinRequestExtendedActivity.class);
        assertTrue(AppHost.texts(gilRequest).contains("J8Gil"));
        gilRequest.findViewById(R.id.extendedrequest_user_follow).performClick();
        // Following from the request adds Gil to the owner's following on the server.
        AppHost.waitFor(() -> me.following.contains(gil.id));
        gilRequest.findViewById(R.id.extendedrequest_decline).performClick();
        // The full request screen's result is passed back to the list by hand, since Robolectric
        // does not deliver it.
        shadowOf(requests).receiveResult(gilRequest.getIntent(), shadowOf(gilRequest).getResultCode(),
                shadowOf(gilRequest).getResultIntent());
        // Declining removes Gil's request without making Gil a member, and the list drops the row.
        AppHost.waitFor(() -> !group.joinRequests.contains(gil.id));
        assertFalse(group.members.contains(gil.id));
        assertFalse(AppHost.texts(requests).stream().anyMatch(t -> t.contains("J8Gil")));

        // Hal's request in full: accept
        ChatJobsTest.row(requests, "J8Hal").performClick();
        GroupJoinRequestExtendedActivity halRequest = AppHost.follow(requests, GroupJoinRequestExtendedActivity.class);
        // Accepting from the full request screen makes Hal a member.
        halRequest.findViewById(R.id.extendedrequest_accept).performClick();
        // With both requests handled, none are left pending.
        AppHost.waitFor(() -> group.members.contains(hal.id) && group.joinRequests.isEmpty());
    }

    /** Signs in and opens the group's chat from the inbox, keeping its controller; returns it once it can send. */
    private static ActivityController<GroupChatActivity> openGroupChat(String email, String nickname, String group)
            throws Exception {
        ConversationsActivity inbox = ChatJobsTest.openInbox(email, nickname);
        // Waits until the inbox lists the group before its row is looked up.
        AppHost.waitFor(() -> AppHost.texts(inbox).contains(group));
        ChatJobsTest.row(inbox, group).findViewById(R.id.conversationgroupitem_lo).performClick();
        // The chat is built from the inbox's next started intent rather than through
        // AppHost.follow, so the caller gets the controller and can pause, resume or destroy the
        // chat.
        ActivityController<GroupChatActivity> controller = AppHost.show(
                Robolectric.buildActivity(GroupChatActivity.class, shadowOf(inbox).getNextStartedActivity()));
        // Returns only once the chat's send button is enabled.
        AppHost.waitFor(() -> controller.get().findViewById(R.id.chat_send_button).isEnabled());
        return controller;
    }

    /** A picture sent in the group's chat a minute ago, as the chat server's history keeps it. */
    private static void groupPicture(BackendServer server, Store.Group group, Store.User from, String mediaId) {
        // The message's text holds the media id, and it is sent from the member to the member.
        Store.Message picture = server.addMessage(from, from, mediaId, 1);
        // Clearing the recipient and setting the group turns it into a group message, and the
        // image type marks it as a picture.
        picture.toUid = null;
        picture.groupId = group.id;
        picture.type = "image";
    }

    /** The member's own client joins the group's room and keeps what it hears. */
    private static MultiUserChat joinRoom(XMPPTCPConnection client, Store.Group group, Store.User member, List<Message> heard)
            throws Exception {
        // The room's address is the group id at conference. followed by the chat domain.
        MultiUserChat room = MultiUserChatManager.getInstanceFor(client)
                .getMultiUserChat(JidCreate.entityBareFrom(group.id + "@conference." + BackendServer.CHAT_DOMAIN));
        // The listener is added before joining so nothing sent after the join is missed.
        room.addMessageListener(heard::add);
        // The member's id is the room nickname, so messages from this member carry that id as
        // their resource.
        room.join(Resourcepart.from(member.id));
        return room;
    }
}
