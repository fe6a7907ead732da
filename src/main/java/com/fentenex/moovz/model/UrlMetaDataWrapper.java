package com.fentenex.moovz.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The preview data of a link: the page description and its image.
 */
public class UrlMetaDataWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("meta_data")
    private MetaData metaData;

    public MetaData getMetaData() {
        return metaData;
    }

    public static class MetaData implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("description")
        private String description;
        @SerializedName("image_url")
        private String imageUrl;

        public String getDescription() {
            return description;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
