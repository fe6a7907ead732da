package com.fentenex.moovz.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Temporary storage credentials and target for one upload: the file is stored in bucket under
 * path + file_id.
 */
public class UploadMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("file_id")
    private String file_id;
    @SerializedName("key")
    private String key;
    @SerializedName("secret")
    private String secret;
    @SerializedName("token")
    private String token;
    @SerializedName("bucket")
    private String bucket;
    @SerializedName("path")
    private String path;

    public String getFile_id() {
        return file_id;
    }

    public String getKey() {
        return key;
    }

    public String getSecret() {
        return secret;
    }

    public String getToken() {
        return token;
    }

    public String getBucket() {
        return bucket;
    }

    public String getPath() {
        return path;
    }
}
