/*
 * Stand-in for the app's back end (the REST server behind BASE_URL), used by the tests and the local
 * start command. This file: the chunked upload handler (Upload/UploadChunkHandler.ashx, ops
 * BeginFileUpload, SendChunk and EndFileUpload). EndFileUpload joins the chunks into the stored file
 * under the path the app builds its media URLs from, and does what the upload is for (rel): a post,
 * a comment, the profile picture, a gallery picture, a chat or group-chat attachment, a group picture.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;

final class Uploads {

    /** Chunk size the app is told to use, in KiB (its own default too). */
    static final int CHUNK_SIZE_KB = 1024;

    private final BackendServer server;
    private final Store store;
    private final Media media;

    Uploads(BackendServer server, Media media) {
        this.server = server;
        this.store = server.store;
        this.media = media;
    }

    void register() {
        server.api("Upload/UploadChunkHandler.ashx", this::handle);
    }

    private JsonElement handle(Call call) throws Call.Fault {
        String op = call.str("op", "");
        if (op.equalsIgnoreCase("BeginFileUpload")) {
            return begin(call);
        } else if (op.equalsIgnoreCase("SendChunk")) {
            return sendChunk(call);
        } else if (op.equalsIgnoreCase("EndFileUpload")) {
            return end(call);
        }
        throw Call.Fault.bad();
    }

    private JsonElement begin(Call call) throws Call.Fault {
        Store.User user = call.user();
        Store.Upload upload = new Store.Upload(store.randomHex(), user.id);
        store.uploads.put(upload.fileId, upload);
        JsonObject data = new JsonObject();
        data.addProperty("file_id", upload.fileId);
        data.addProperty("chunk_size_kb", CHUNK_SIZE_KB);
        return data;
    }

    private Store.Upload upload(Call call, Store.User user) throws Call.Fault {
        Store.Upload upload = store.uploads.get(call.str("file_id", ""));
        if (upload == null || !upload.uid.equals(user.id)) {
            throw Call.Fault.bad();
        }
        return upload;
    }

    private JsonElement sendChunk(Call call) throws Call.Fault {
        Store.User user = call.user();
        Store.Upload upload = upload(call, user);
        int number = call.integer("chunk_num", 0);
        byte[] bytes = call.files.get("uploadedfile");
        if (number < 1 || bytes == null) {
            throw Call.Fault.bad();
        }
        upload.chunks.put(number, bytes);
        JsonObject data = new JsonObject();
        data.addProperty("file_id", upload.fileId);
        data.addProperty("chunk_num", number);
        data.addProperty("size", bytes.length);
        return data;
    }

    private JsonElement end(Call call) throws Call.Fault {
        Store.User user = call.user();
        Store.Upload upload = upload(call, user);
        if (upload.chunks.isEmpty() || upload.chunks.firstKey() != 1 || upload.chunks.lastKey() != upload.chunks.size()) {
            throw Call.Fault.bad();
        }
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (Map.Entry<Integer, byte[]> chunk : upload.chunks.entrySet()) {
            joined.write(chunk.getValue(), 0, chunk.getValue().length);
        }

        String rel = call.str("rel", "");
        String mediaType = call.str("media-type", "image").toLowerCase(Locale.ROOT);
        boolean video = mediaType.equals("video") || mediaType.equals("fast_video");
        String ending = call.str("file_ext", "").toLowerCase(Locale.ROOT).replace(".", "");
        if (ending.isEmpty()) {
            ending = video ? "mp4" : mediaType.equals("fast_voice") ? "m4a" : "jpg";
        }
        String groupId = call.str("group_id", "");
        Store.Group group = null;
        if (rel.equals("group-chat") || rel.equals("group-image")) {
            group = store.groups.get(groupId);
            if (group == null) {
                throw Call.Fault.bad();
            }
            if (!group.members.contains(user.id)) {
                throw new Call.Fault(2, null);
            }
        }
        Store.Post post = null;
        Store.Comment parent = null;
        if (rel.equals("comment")) {
            post = store.posts.get(call.str("feeditem_id", ""));
            if (post == null) {
                throw Call.Fault.bad();
            }
            String parentId = call.str("parent_comment_id", "");
            for (Store.Comment top : post.comments) {
                if (top.id.equals(parentId)) {
                    parent = top;
                }
            }
            if (!parentId.isEmpty() && parent == null) {
                throw Call.Fault.bad();
            }
        }

        String id = upload.fileId;
        String folder = folder(rel, user.id, groupId);
        store.uploads.remove(id);
        media.putOriginal(folder + id + "." + ending, joined.toByteArray());
        byte[] still = call.files.get("uploadedfile");
        if (still != null && still.length > 0) {
            media.putThumb(folder + id, still);
        }
        BufferedImage picture = media.picture(folder + id);
        int width = picture == null ? 0 : picture.getWidth();
        int height = picture == null ? 0 : picture.getHeight();
        String text = call.str("text", "");

        JsonArray data = new JsonArray();
        if (rel.equals("post")) {
            Store.Post created = new Store.Post(store.nextId(), user.id);
            created.mediaId = id;
            created.mediaType = video ? 5 : 2;
            created.description = text;
            created.classification = call.str("feed_classification", "");
            created.mediaWidth = width;
            created.mediaHeight = height;
            store.posts.put(created.id, created);
            data.add(id);
            data.add(created.toJson(store, user.id));
        } else if (rel.equals("profile-image")) {
            user.pictureId = id;
            data.add(id);
        } else if (rel.equals("profile-gallery")) {
            user.gallery.add(id);
            data.add(id);
        } else if (rel.equals("chat") || rel.equals("group-chat")) {
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            data.add(item);
        } else if (rel.equals("group-image")) {
            group.imageId = id;
        } else if (rel.equals("comment")) {
            Store.Comment comment = new Store.Comment(store.nextId(), post.id, user.id);
            comment.description = text;
            comment.type = video ? 2 : 1;
            comment.mediaId = id;
            comment.width = width;
            comment.height = height;
            if (parent == null) {
                post.comments.add(comment);
            } else {
                comment.parentId = parent.id;
                parent.replies.add(comment);
            }
            data.add(comment.toJson(store, user.id));
        } else {
            // A file sent as a message to the users listed in to_public_user_id.
            String messageId = null;
            for (String to : call.str("to_public_user_id", "").split(",")) {
                if (!to.trim().isEmpty() && store.users.containsKey(to.trim())) {
                    Store.Message message = new Store.Message(store.nextId(), user.id);
                    message.toUid = to.trim();
                    message.type = mediaType;
                    message.text = id;
                    store.messages.add(message);
                    messageId = messageId == null ? message.id : messageId;
                }
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("message_id", messageId == null ? id : messageId);
            data.add(item);
        }
        return data;
    }

    /** Where the app looks for the file: user_assets_url + this + id + ending. */
    static String folder(String rel, String uid, String groupId) {
        String base = Media.USER_BUCKET + "/";
        if (rel.equals("profile-image") || rel.equals("profile-gallery")) {
            return base + uid + "/profile/";
        } else if (rel.equals("chat")) {
            return base + uid + "/chat/";
        } else if (rel.equals("group-chat") || rel.equals("group-image")) {
            return base + "groups/" + groupId + "/";
        }
        return base + uid + "/feed/";
    }
}
