package com.fentenex.moovz.model;

import java.io.Serializable;
import java.util.List;

/**
 * One page of the users who liked or shared a post.
 */
public class LikeList implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Like> licks;

    public LikeList(List<Like> licks) {
        this.licks = licks;
    }

    public List<Like> getLicks() {
        return licks;
    }
}
