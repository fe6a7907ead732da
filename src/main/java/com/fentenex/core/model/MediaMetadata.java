package com.fentenex.core.model;

import java.io.Serializable;

/**
 * What the server must know about an uploaded media file to attach it: the stored file id, the
 * upload kind, the size and the file extension.
 */
public class MediaMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private int type;
    private int width;
    private int height;
    private String extension;

    /**
     * Media of a post. Video posts (media types 5 and 27) are stored as mp4, the rest as jpg.
     */
    public MediaMetadata(UploadMetadata uploadMetadata, FeedItem feedItem) {
        this(uploadMetadata.getFile_id(), uploadMetadata.getType(), feedItem.getMediaWidth(), feedItem.getMediaHeight());
        this.extension = feedItem.getMediaType() == 5 || feedItem.getMediaType() == 27 ? "mp4" : "jpg";
    }

    /**
     * Media of a comment. Video comments (type 2) are stored as mp4, the rest as jpg.
     */
    public MediaMetadata(UploadMetadata uploadMetadata, Comment comment) {
        this(uploadMetadata.getFile_id(), uploadMetadata.getType(), comment.getWidth(), comment.getHeight());
        this.extension = comment.getType() == 2 ? "mp4" : "jpg";
    }

    public MediaMetadata(String id, int type, int width, int height) {
        this.id = id;
        this.type = type;
        this.width = width;
        this.height = height;
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getExtension() {
        return extension;
    }
}
