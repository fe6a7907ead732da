package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Temporary storage credentials and target for one upload: the file is stored in bucket under
 * path + file_id. type is the upload kind the client asked for.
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
    @SerializedName("region")
    private String region;
    @SerializedName("type")
    private int type;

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

    public String getRegion() {
        return region;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
